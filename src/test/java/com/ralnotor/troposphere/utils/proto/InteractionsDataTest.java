/*
 * Reads the sample interactions.bin as three FastVectors laid back to back (drugs, groups,
 * interactions), each starting where the previous ones end. InxSearch is built over them, with a
 * DrugProvider that decodes a Drug from the drugs vector on demand. A single-drug query is
 * expected to list every interaction of that drug's groups. A query with several drugs lists only
 * the interactions between each pair and fails with IOException on an unknown name.
 */
package com.ralnotor.troposphere.utils.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.models.FastVector;
import com.ralnotor.troposphere.views.InteractionsTextView;

import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The sample interactions data file read as InteractionsView reads it. */
public class InteractionsDataTest {
    private FastVector drugs;
    private InxSearch search;

    @Before
    public void read() throws IOException {
        CacheResponse data = new CacheResponse("interactions.bin",
                Files.readAllBytes(Paths.get("stubs/content/clinical/interactions/interactions.bin")), 200);
        drugs = new FastVector(data, 0);
        // Offsets add up: groups start at the drugs' getLength, and interactions start at the sum
        // of the first two lengths.
        FastVector groups = new FastVector(data, drugs.getLength());
        FastVector interactions = new FastVector(data, drugs.getLength() + groups.getLength());
        search = new InxSearch(drugs, groups, interactions, new InteractionsTextView.DrugProvider() {
            @Override
            public int getDrugCount() {
                return drugs.getCount();
            }

            @Override
            public Drug getDrug(int position) {
                // A parse failure becomes an AssertionError, so a broken entry fails the test
                // instead of reaching InxSearch as null.
                try {
                    return Drug.parseFrom(drugs.getEntry(position));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    @Test
    public void drugsAndTheirVectorReadFromTheSampleBytes() throws IOException {
        assertEquals(10, drugs.getCount());
        Drug aspirin = Drug.parseFrom(drugs.getEntry(1));
        assertEquals("Aspirin", aspirin.getName());
        assertEquals(2, aspirin.getGroups().length);
        try {
            // Aspirin's entry is cut to 5 bytes, and parseFrom is expected to throw EOFException
            // rather than return a partial Drug.
            Drug.parseFrom(Arrays.copyOf(drugs.getEntry(1), 5));
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void oneDrugHasEveryInteractionOfItsGroupsOnce() throws IOException {
        // A single name yields 3 rows, the same number that getInteractionCount reports.
        // Paracetamol has none.
        List<Map<String, Object>> rows = rows(search.getInteractions(new String[] {"Aspirin"}));
        assertEquals(3, rows.size());
        assertEquals(3, search.getInteractionCount(new Drug[] {drug("Aspirin")}));
        assertEquals(0, search.getInteractionCount(new Drug[] {drug("Paracetamol")}));
        // The rows include one against a whole group (other_group), not only against other drugs.
        assertTrue(rows.toString(), rows.toString().contains("other_group=Anticoagulants"));
    }

    @Test
    public void severalDrugsHaveTheInteractionsBetweenEachPair() throws IOException {
        HashMap<String, Object> context = search.getInteractions(new String[] {"Aspirin", "Lisinopril", "Warfarin"});
        List<Map<String, Object>> rows = rows(context);
        // Three drugs give only 2 pair rows, because Lisinopril and Warfarin do not interact, as
        // the count of 0 below confirms.
        assertEquals(2, context.get("count"));
        // Rows read "drug other_drug id class" through row().
        assertEquals("Aspirin Lisinopril 1 moderate", row(rows.get(0)));
        assertEquals("Aspirin Warfarin 0 major", row(rows.get(1)));
        assertEquals(0, search.getInteractionCount(new Drug[] {drug("Lisinopril"), drug("Warfarin")}));
        try {
            search.getInteractions(new String[] {"Aspirin", "Unknown"});
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * Linear scan that decodes every entry until the name matches. It throws an AssertionError
     * naming the drug when there is no match.
     */
    private Drug drug(String name) throws IOException {
        for (int i = 0; i < drugs.getCount(); i++) {
            Drug drug = Drug.parseFrom(drugs.getEntry(i));
            if (drug.getName().equals(name)) {
                return drug;
            }
        }
        throw new AssertionError(name);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(HashMap<String, Object> context) {
        // Unchecked cast, because the context map stores the rows as a plain Object under
        // "interactions".
        return (List<Map<String, Object>>) context.get("interactions");
    }

    private static String row(Map<String, Object> row) {
        return row.get("drug") + " " + row.get("other_drug") + " " + row.get("id") + " " + row.get("class");
    }
}
