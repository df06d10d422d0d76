/*
 * Keeps one search provider per type string in a single process-wide instance, so a search host
 * can look up the provider of its type and drive it through the SearchProvider calls. A host finds
 * a provider only after setProvider has run for its type. A later registration of the same type
 * replaces the earlier provider, so hosts that fetch it afterwards drive the new one.
 */
package com.ralnotor.troposphere.utils;

import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

/**
 * The search providers by type. A search host (a bar with an edit text) takes the provider of its
 * type and drives it: startSearch when search opens, textChanged as the text changes, search on
 * submit and endSearch when search closes.
 */
public class SearchManager {

    public interface SearchProvider {
        /** Shows the provider's suggestions in container, fed by editText; extras are the host's. */
        void startSearch(ViewGroup container, Object extras, EditText editText);

        void textChanged(String text);

        void search(String text);

        void endSearch();

        /** The IME options the host's edit text takes. */
        int getImeOptions();

        /** The row colour the host's theme asks for. */
        void setItemBackgroundColor(int color);
    }

    private static SearchManager instance;
    private final HashMap<String, SearchProvider> providers = new HashMap<String, SearchProvider>();

    /**
     * Creates the instance on first use; synchronized so two threads arriving at first use cannot
     * build two managers with separate provider maps.
     */
    public static synchronized SearchManager getInstance() {
        if (instance == null) {
            instance = new SearchManager();
        }
        return instance;
    }

    /** Registers provider as the one of type, in place of any earlier one. */
    public void setProvider(String type, SearchProvider provider) {
        providers.put(type, provider);
    }

    public SearchProvider getProvider(String type) {
        // Gives null for a type that was never registered, so callers must check before driving
        // the provider.
        return providers.get(type);
    }
}
