/*
 * Builds two sample data sets from hand-edited JSON: a binary interaction index with one JSON file
 * per interaction, and a SQLite disease database. main runs writeInteractions directly on the
 * plain JVM, then runs the nested IddxDatabase test through JUnitCore so that its SQLite calls get
 * Robolectric's Android host. writeInteractions first collects every group name into one ordered
 * list, and every table entry then refers to groups by their index in that list. Interactions are
 * referred to by their index in the source array, and that index also names their .data.json file.
 */
package com.ralnotor.troposphere;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.telvono.JSONArray;
import org.telvono.JSONObject;

import server.IndexData;

/**
 * Writes the clinical sample files under stubs/content/clinical from their JSON sources:
 * interactions/interactions.bin (FastVector tables of drugs, groups and interactions, as
 * utils.proto.Drug and InxSearch read them) with one &lt;id&gt;.data.json per interaction from
 * interactions/source.json, and iddx/iddx.db (SQLite, as models.IddxQueryModel reads it) from
 * iddx/diseases.json. Run it like StartApp, with -Dexec.mainClass=com.ralnotor.troposphere.ClinicalSamples.
 */
public class ClinicalSamples {
    static final Path CONTENT = Paths.get("stubs/content/clinical");

    public static void main(String[] args) throws Exception {
        writeInteractions();
        // An exception from writeInteractions ends main before this line, so the exit status below
        // reflects only the database test.
        Result result = JUnitCore.runClasses(IddxDatabase.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void writeInteractions() throws IOException {
        Path folder = CONTENT.resolve("interactions");
        JSONObject source = new JSONObject(Files.readAllBytes(folder.resolve("source.json")));
        JSONArray drugs = source.getJSONArray("drugs");
        JSONArray interactions = source.getJSONArray("interactions");
        // Groups are numbered by first appearance, drugs' groups before interactions'; e.g. drugs
        // with [g1,g2] and [g2,g3] and one interaction with [g1,g3] give g1=0, g2=1, g3=2.
        List<String> groups = new ArrayList<String>();
        for (int i = 0; i < drugs.length(); i++) {
            addNew(groups, drugs.getJSONObject(i).getJSONArray("groups"));
        }
        for (int i = 0; i < interactions.length(); i++) {
            addNew(groups, interactions.getJSONObject(i).getJSONArray("groups"));
        }
        List<byte[]> drugEntries = new ArrayList<byte[]>();
        for (int i = 0; i < drugs.length(); i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream entry = new DataOutputStream(bytes);
            // A drug entry is its name (writeUTF, so at most 65535 encoded bytes), then the count
            // of its groups, then their indices; for the example drug with [g1,g2] that is the
            // name, 2, 0, 1.
            entry.writeUTF(drugs.getJSONObject(i).getString("name"));
            JSONArray drugGroups = drugs.getJSONObject(i).getJSONArray("groups");
            entry.writeInt(drugGroups.length());
            for (Object group : drugGroups) {
                entry.writeInt(groups.indexOf(group));
            }
            drugEntries.add(bytes.toByteArray());
        }
        List<byte[]> groupEntries = new ArrayList<byte[]>();
        for (String group : groups) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream entry = new DataOutputStream(bytes);
            entry.writeUTF(group);
            // A group entry lists, in ascending order, the indices of the interactions whose
            // groups contain it: in the example g1 and g3 list interaction 0, and g2 lists none.
            List<Integer> ids = new ArrayList<Integer>();
            for (int i = 0; i < interactions.length(); i++) {
                if (interactions.getJSONObject(i).getJSONArray("groups").contains(group)) {
                    ids.add(i);
                }
            }
            entry.writeInt(ids.size());
            for (int id : ids) {
                entry.writeInt(id);
            }
            groupEntries.add(bytes.toByteArray());
        }
        List<byte[]> interactionEntries = new ArrayList<byte[]>();
        for (int i = 0; i < interactions.length(); i++) {
            JSONObject interaction = new JSONObject(interactions.getJSONObject(i));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream entry = new DataOutputStream(bytes);
            // The group entries above have already read each interaction's groups; removing them
            // here keeps the pair out of the written .data.json.
            JSONArray pair = (JSONArray) interaction.remove("groups");
            // Only the first two groups are written, as indices into groups, followed by the class
            // string; the example interaction gives 0, 2, class.
            entry.writeInt(groups.indexOf(pair.get(0)));
            entry.writeInt(groups.indexOf(pair.get(1)));
            entry.writeUTF(interaction.getString("class"));
            interactionEntries.add(bytes.toByteArray());
            Files.write(folder.resolve(i + ".data.json"), (interaction.toString(2) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The three tables go into one buffer in drug, group, interaction order, which fixes their
        // order in interactions.bin.
        IndexData.table(drugEntries, out);
        IndexData.table(groupEntries, out);
        IndexData.table(interactionEntries, out);
        Files.write(folder.resolve("interactions.bin"), out.toByteArray());
    }

    /**
     * Appends each value not yet present, keeping first-seen order; the cast assumes every group
     * value is a string.
     */
    private static void addNew(List<String> list, JSONArray values) {
        for (Object value : values) {
            if (!list.contains(value)) {
                list.add((String) value);
            }
        }
    }

    /** Writes iddx/iddx.db; SQLite needs the Android host. */
    @RunWith(RobolectricTestRunner.class)
    public static class IddxDatabase {
        @Test
        public void write() throws IOException {
            JSONObject source = new JSONObject(Files.readAllBytes(CONTENT.resolve("iddx/diseases.json")));
            File file = CONTENT.resolve("iddx/iddx.db").toFile();
            // The old file is removed so the unconditional CREATE TABLE statements do not fail on
            // tables left by an earlier run; a missing file is no problem.
            file.delete();
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            db.execSQL("CREATE TABLE criteria (id INTEGER PRIMARY KEY, category TEXT, name TEXT)");
            db.execSQL("CREATE TABLE diseases (id INTEGER PRIMARY KEY, name TEXT)");
            db.execSQL("CREATE TABLE disease_criteria (disease_id INTEGER, criterion_id INTEGER)");
            // Criteria keep their ids from the JSON; a repeated id violates the primary key and
            // fails the run.
            for (Object item : source.getJSONArray("criteria")) {
                JSONObject criterion = (JSONObject) item;
                db.execSQL("INSERT INTO criteria VALUES (?, ?, ?)",
                        new Object[] {criterion.get("id"), criterion.get("category"), criterion.get("name")});
            }
            for (Object item : source.getJSONArray("diseases")) {
                JSONObject disease = (JSONObject) item;
                db.execSQL("INSERT INTO diseases VALUES (?, ?)", new Object[] {disease.get("id"), disease.get("name")});
                // disease_criteria has no key, so each id in a disease's list becomes one row,
                // repeats included, unchecked against criteria.
                for (Object criterion : disease.getJSONArray("criteria")) {
                    db.execSQL("INSERT INTO disease_criteria VALUES (?, ?)", new Object[] {disease.get("id"), criterion});
                }
            }
            db.close();
        }
    }
}
