/*
 * Answers interaction queries over three FastVectors, reading entry bytes with Drug's stream
 * helpers when needed rather than keeping decoded groups or interactions. Drugs are found by name
 * through the provider; rows then makes one addRows call for a single drug or one per unordered
 * pair of drugs, and addRows walks each group's interaction list, works out the far group and
 * fills one template row per kept interaction. getInteractionCount builds the same rows and only
 * counts them.
 */
package com.ralnotor.troposphere.utils.proto;

import com.ralnotor.troposphere.models.FastVector;
import com.ralnotor.troposphere.views.InteractionsTextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Looks up interactions in the three vectors of the interactions data file. A group entry is its
 * name then the positions of its interactions; an interaction entry is the positions of its two
 * groups then its class (e.g. "major"). An interaction's id is its position, which names its
 * "&lt;id&gt;.data.json". One drug has every interaction of its groups; several drugs have the
 * interactions between the groups of each pair of them.
 */
public class InxSearch {
    private final FastVector drugs;
    private final FastVector groups;
    private final FastVector interactions;
    private final InteractionsTextView.DrugProvider provider;

    public InxSearch(FastVector drugs, FastVector groups, FastVector interactions,
            InteractionsTextView.DrugProvider provider) {
        this.drugs = drugs;
        this.groups = groups;
        this.interactions = interactions;
        this.provider = provider;
    }

    public int getInteractionCount(Drug[] drugs) throws IOException {
        return rows(drugs).size();
    }

    /**
     * The template context for the drugs of these names: "drugs" (the names), "count" and
     * "interactions", rows of id, class, drug, group, other_group and, for several drugs,
     * other_drug. An unknown name throws IOException.
     */
    public HashMap<String, Object> getInteractions(String[] drugNames) throws IOException {
        Drug[] found = new Drug[drugNames.length];
        for (int i = 0; i < drugNames.length; i++) {
            // Scans positions from 0 to the drug vector's count through provider and stops at the
            // first drug with exactly that name; a null from the provider is passed over. Names
            // are looked up one by one, so a name given twice finds the same drug twice.
            for (int d = 0; d < drugs.getCount() && found[i] == null; d++) {
                Drug drug = provider.getDrug(d);
                found[i] = drug != null && drug.getName().equals(drugNames[i]) ? drug : null;
            }
            if (found[i] == null) {
                throw new IOException("Unknown drug " + drugNames[i]);
            }
        }
        ArrayList<HashMap<String, Object>> rows = rows(found);
        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("drugs", Arrays.asList(drugNames));
        context.put("count", rows.size());
        context.put("interactions", rows);
        return context;
    }

    /**
     * Here drugs is the argument, not the drug vector field.
     */
    private ArrayList<HashMap<String, Object>> rows(Drug[] drugs) throws IOException {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < drugs.length; i++) {
            // One drug pairs with itself once and passes null as other; several drugs take each
            // unordered pair once, e.g. three drugs give the pairs 0-1, 0-2 and 1-2; an empty
            // array gives no rows.
            for (int j = drugs.length == 1 ? i : i + 1; j < drugs.length; j++) {
                addRows(rows, drugs[i], drugs.length == 1 ? null : drugs[j]);
            }
        }
        return rows;
    }

    /** The interactions of drug's groups, each once; with other, only those reaching its groups. */
    private void addRows(ArrayList<HashMap<String, Object>> rows, Drug drug, Drug other) throws IOException {
        // seen lives for one call, so an interaction is listed once per pair even when it sits in
        // two of drug's groups, but may reappear under another pair.
        HashSet<Integer> seen = new HashSet<Integer>();
        for (int group : drug.getGroups()) {
            DataInputStream groupEntry = Drug.open(groups.getEntry(group));
            String groupName = groupEntry.readUTF();
            for (int id : Drug.readInts(groupEntry)) {
                DataInputStream entry = Drug.open(interactions.getEntry(id));
                int first = entry.readInt();
                int second = entry.readInt();
                // The entry stores both groups, so whichever is not the current group is the far
                // one; an interaction of a group with itself has that group on both sides.
                int otherGroup = first == group ? second : first;
                // Example: drug A in groups [2, 5], drug B in [7]; interaction 10 of group 2
                // stored as (2, 7) has far group 7, which B has, so a row for A and B is added;
                // with no other drug every interaction is kept whatever its far group.
                if ((other == null || contains(other.getGroups(), otherGroup)) && seen.add(id)) {
                    HashMap<String, Object> row = new HashMap<String, Object>();
                    row.put("id", id);
                    // The class string follows the two ints in the entry, so it is read from the
                    // same stream after them, and only for rows that are kept.
                    row.put("class", entry.readUTF());
                    row.put("drug", drug.getName());
                    row.put("group", groupName);
                    // A fresh stream is opened on the far group's entry just to read its name.
                    row.put("other_group", Drug.open(groups.getEntry(otherGroup)).readUTF());
                    row.put("other_drug", other == null ? null : other.getName());
                    rows.add(row);
                }
            }
        }
    }

    /**
     * Linear scan over the other drug's groups, run once per candidate interaction.
     */
    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
