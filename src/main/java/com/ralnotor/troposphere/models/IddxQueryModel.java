/*
 * Opens the SQLite file read-only and turns query results into rows of boxed columns for a list
 * adapter. getCriteria returns the choices. query builds one placeholder per chosen id and counts,
 * for each disease, how many of those ids it has. It then swaps the result into the shared Results
 * adapter and tells the adapter the data changed. rows copies and closes every cursor, so no
 * cursor outlives a call. close releases the database, and the adapter keeps its last rows.
 */
package com.ralnotor.troposphere.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The differential-diagnosis database, opened read-only: tables criteria(id, category, name),
 * diseases(id, name) and disease_criteria(disease_id, criterion_id). A query lists in the
 * adapter the diseases that have any of the chosen criteria, most matches first. A model made
 * with the adapter of an earlier one fills that adapter.
 */
public class IddxQueryModel {
    private final SQLiteDatabase db;
    private final Results adapter;

    public IddxQueryModel(String dbPath) {
        this(dbPath, new Results());
    }

    public IddxQueryModel(String dbPath, BaseAdapter adapter) {
        db = SQLiteDatabase.openDatabase(dbPath, null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // Only an adapter obtained from another model's getAdapter passes this cast; any other
        // BaseAdapter throws ClassCastException.
        this.adapter = (Results) adapter;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void close() {
        db.close();
    }

    /** Every criterion as {id, category, name}, by category then name. */
    public ArrayList<Object[]> getCriteria() {
        return rows(db.rawQuery("SELECT id, category, name FROM criteria ORDER BY category, name", null));
    }

    /** Lists the diseases having any of the criteria (ids) as {id, name, matches}; none for none. */
    public void query(Collection<Integer> criteria) {
        StringBuilder marks = new StringBuilder();
        String[] args = new String[criteria.size()];
        int i = 0;
        for (Integer criterion : criteria) {
            // Ids {3, 7} give "?,?" with args {"3", "7"}; a repeated id adds a placeholder but
            // cannot raise a disease's count, since IN matches each joined row once.
            marks.append(i == 0 ? "?" : ",?");
            args[i++] = String.valueOf(criterion);
        }
        adapter.rows = rows(db.rawQuery("SELECT d.id, d.name, COUNT(*) AS matches FROM diseases d"
                + " JOIN disease_criteria c ON c.disease_id = d.id WHERE c.criterion_id IN (" + marks
                + ") GROUP BY d.id ORDER BY matches DESC, d.name", args));
        adapter.notifyDataSetChanged();
    }

    private static ArrayList<Object[]> rows(Cursor cursor) {
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        try {
            while (cursor.moveToNext()) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    // Integer columns are boxed so getItemId can cast them back; every other type
                    // is read as text.
                    row[i] = cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getInt(i) : cursor.getString(i);
                }
                rows.add(row);
            }
        } finally {
            // The cursor is closed even when reading throws.
            cursor.close();
        }
        return rows;
    }

    /** The diseases found: item ids are disease ids; rows read "name (matches)". */
    private static class Results extends BaseAdapter {
        ArrayList<Object[]> rows = new ArrayList<Object[]>();

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (Integer) rows.get(position)[0];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) convertView;
            if (row == null) {
                row = new TextView(parent.getContext());
                // Padding is set only when a row is created; reused rows keep it.
                int padding = Utils.dp2px(12);
                row.setPadding(padding, padding, padding, padding);
            }
            row.setText(rows.get(position)[1] + " (" + rows.get(position)[2] + ")");
            return row;
        }
    }
}
