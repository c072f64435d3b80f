/*
 * Writes a set of tables out on a background worker, using one Dumper per table made by a
 * DumperGenerator. export() builds a file-to-dumper map on the calling thread. The posted task
 * then calls onStartExport, then onStartTable, the dump and onEndTable for each entry, and finally
 * onEndExport. Subclasses decide where output goes: one zip with an entry per table, one file per
 * table inside a directory, or one shared file. The task returns onSuccess only if every step ran
 * and every dumper reported success, otherwise onFailure.
 */
package com.zenrenex.providers;

import android.content.Context;

import com.zenrenex.threading.Task;
import com.zenrenex.threading.WorkService;
import com.zenrenex.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class Exporter {

    private static final String TAG = "com.zenrenex.teammanager.Exporter";
    /**
     * Default generator that wraps each table in a CSVDumper and ignores the context.
     */
    public static final DumperGenerator SIMPLE_DUMPER = new DumperGenerator() {
        @Override
        public Dumper genDumper(Context ctx, BaseTable curTable) {
            return new CSVDumper(curTable);
        }
    };

    public interface DumperGenerator {
        Dumper genDumper(Context ctx, BaseTable curTable);
    }

    private DumperGenerator gen;
    private Set<? extends BaseTable> tables;
    protected Context ctx;

    /**
     * Private, so only the nested exporters below can extend this class.
     */
    private Exporter(Context ctx, Set<? extends BaseTable> tables, DumperGenerator gen) {
        this.ctx = ctx;
        this.gen = gen;
        this.tables = tables;
    }

    protected abstract void onStartTable(File f) throws IOException;

    protected abstract void onEndTable() throws IOException;

    protected void onStartExport(File f) throws FileNotFoundException {
    }

    protected void onEndExport() throws IOException {
    }

    /**
     * Exports all tables in the background.
     *
     * @param destination the destination to export to
     * @param onSuccess   callback to run on success
     * @param onFailure   callback to run on failure
     */
    public void export(final File destination, final Runnable onSuccess, final Runnable onFailure) {
        // Keyed by the output file, so two tables mapping to the same file keep only the later
        // dumper; HashMap iteration also means tables are written in no fixed order.
        final Map<File, Dumper> exports = new HashMap<File, Dumper>();
        for (BaseTable t : tables) {
            // Dumpers are generated here, on the caller's thread, before the task is posted.
            exports.put(getCSVFile(destination, t.getName()), gen.genDumper(ctx, t));
        }
        WorkService.post(new Task() {

            @Override
            public Runnable work() {
                boolean success = true;
                try {
                    onStartExport(destination);
                    for (Map.Entry<File, Dumper> e : exports.entrySet()) {
                        File f = e.getKey();
                        // A failure in one table is logged and marks the export failed, but the
                        // loop goes on to the remaining tables.
                        try {
                            onStartTable(f);
                            try {
                                // The writer is fetched after onStartTable because
                                // MultiFileExporter only opens it there.
                                success &= e.getValue().toStream(ctx, getPrintWriter());
                            } finally {
                                // Runs even if the dump throws, so the entry or file is closed; it
                                // is skipped if onStartTable itself failed.
                                onEndTable();
                            }
                        } catch (Exception ex) {
                            success = false;
                            Log.e(TAG, ex, "failed to open file " + f);
                        }
                    }
                    onEndExport();
                } catch (IOException ex) {
                    Log.e(TAG, ex, "export failed to " + destination);
                    success = false;
                }
                // The chosen callback is handed back to the task rather than run here.
                return success ? onSuccess : onFailure;
            }
        });
    }

    protected abstract File getCSVFile(File destination, String tableName);

    public static class ZippedExporter extends Exporter {

        private ZipOutputStream zip = null;
        private PrintWriter out = null;

        public ZippedExporter(Context ctx, Set<? extends BaseTable> tables, DumperGenerator gen) {
            super(ctx, tables, gen);
        }

        @Override
        protected File getCSVFile(File destination, String tableName) {
            // The destination is ignored: a table t yields the name t.csv, which becomes the zip
            // entry name.
            return new File(tableName + ".csv");
        }

        @Override
        protected void onStartExport(File f) throws FileNotFoundException {
            zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
            // All entries share this writer, so onEndTable must flush it before closeEntry or
            // buffered text would spill into the next entry.
            out = new PrintWriter(new OutputStreamWriter(zip));
        }

        @Override
        protected void onStartTable(File f) throws IOException {
            ZipEntry e = new ZipEntry(f.toString());
            zip.putNextEntry(e);
        }

        @Override
        protected void onEndTable() throws IOException {
            out.flush();
            zip.closeEntry();
        }

        @Override
        protected void onEndExport() {
            // Closing the PrintWriter also closes the zip stream underneath, which finishes the
            // archive.
            out.close();
        }

        @Override
        protected PrintWriter getPrintWriter() {
            return out;
        }
    }

    public static class MultiFileExporter extends Exporter {

        private PrintWriter out = null;

        public MultiFileExporter(Context ctx, Set<? extends BaseTable> tables, DumperGenerator gen) {
            super(ctx, tables, gen);
        }

        @Override
        protected void onStartTable(File f) throws IOException {
            // A new file is opened for each table and closed in onEndTable, so getPrintWriter only
            // returns a usable writer between the two.
            out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(f))));
        }

        @Override
        protected void onEndTable() throws IOException {
            out.close();
        }

        @Override
        protected PrintWriter getPrintWriter() {
            return out;
        }

        @Override
        protected File getCSVFile(File destination, String tableName) {
            return new File(destination, tableName + ".csv");
        }

    }

    public static class SingleFileExporter extends Exporter {

        private PrintWriter out = null;

        public SingleFileExporter(Context ctx, Set<? extends BaseTable> tables, DumperGenerator gen) {
            super(ctx, tables, gen);
        }

        @Override
        protected void onStartExport(File f) throws FileNotFoundException {
            // The destination itself is the single output file for every table.
            out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(f))));
        }

        @Override
        protected void onEndExport() {
            out.close();
        }

        @Override
        protected void onStartTable(File f) throws IOException {
            // all tables share the writer opened in onStartExport
        }

        @Override
        protected void onEndTable() throws IOException {
            out.flush();
        }

        @Override
        protected PrintWriter getPrintWriter() {
            return out;
        }

        @Override
        protected File getCSVFile(File destination, String tableName) {
            // The name only keeps tables apart; every table is written to the same output file.
            return new File(destination, tableName);
        }

    }

    public Context getContext() {
        return ctx;
    }

    /**
     * @return the PrintWriter corresponding to the current table or null if
     * none is currently open.
     */
    protected abstract PrintWriter getPrintWriter();

}
