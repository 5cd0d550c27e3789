/*
 * Checks and unpacks bundled game data described by a manifest of `id`, `bytes` and `files`. The
 * constructor rejects malformed manifests. `ready` treats data as installed only when a marker
 * file holds `id` and the required game files are present. `unpack` streams a ZIP archive into the
 * client directory, accepting only entries inside `Data/` and enforcing the declared size and file
 * count. It writes every file and the marker through a temporary file and an atomic move, writing
 * the marker last.
 */
package com.norlania.mu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class InstallData
{
    /**
     * Written only after a complete unpack, and holds `id`, so data from another package or an
     * interrupted install does not count as ready.
     */
    private static final String MARKER = ".bundled-data";

    interface Progress
    {
        void report(int percent);
    }

    final String id;
    final long bytes;
    final int files;

    InstallData(Properties manifest) throws IOException
    {
        id = manifest.getProperty("id", "");
        try
        {
            // A missing key becomes the empty string, which fails to parse and is reported as an
            // `IOException`.
            bytes = Long.parseLong(manifest.getProperty("bytes", ""));
            files = Integer.parseInt(manifest.getProperty("files", ""));
        }
        catch (NumberFormatException error)
        {
            throw new IOException("Invalid package manifest", error);
        }
        // `id` must be exactly 64 lowercase hex characters, and both counts must be positive; the
        // positive `bytes` also keeps the percent division below from dividing by zero.
        if (!id.matches("[0-9a-f]{64}") || bytes <= 0 || files <= 0)
            throw new IOException("Invalid package manifest");
    }

    boolean ready(File root) throws IOException
    {
        File marker = new File(root, MARKER);
        // Comparing lengths first avoids reading a marker that cannot match. The required files
        // are checked even when the marker matches.
        return marker.isFile()
            && marker.length() == id.length()
            && id.equals(new String(
                Files.readAllBytes(marker.toPath()), StandardCharsets.US_ASCII))
            && hasGameData(root);
    }

    private static boolean hasGameData(File root)
    {
        return new File(root, "Data/Local").isDirectory()
            && new File(root, "Data/Custom/Data/NCE.zip").isFile()
            && new File(root, "Data/Enc1.dat").isFile()
            && new File(root, "Data/Dec2.dat").isFile();
    }

    private static void mkdir(File dir) throws IOException
    {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Could not create the data directory");
    }

    void unpack(File root, InputStream archive, Progress progress) throws IOException
    {
        mkdir(root);
        // The canonical `Data` directory must resolve inside the canonical root before any entry
        // is written.
        File dataRoot = new File(root, "Data").getCanonicalFile();
        if (!dataRoot.toPath().startsWith(root.getCanonicalFile().toPath()))
            throw new IOException("Invalid client data directory");
        byte[] buffer = new byte[128 * 1024];
        Set<String> names = new HashSet<>();
        long total = 0;
        // Starting at -1 ensures the first computed percent, even 0, is always reported.
        int lastPercent = -1;
        try (ZipInputStream zip = new ZipInputStream(archive))
        {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
            {
                String name = entry.getName();
                File file = new File(root, name).getCanonicalFile();
                // An entry is accepted only if it is a file whose name starts with `Data/` and has
                // no backslash. Its canonical path must lie inside `Data` without being `Data`
                // itself, must not repeat an earlier entry, and must not push the count past
                // `files`.
                if (entry.isDirectory()
                    || !name.startsWith("Data/")
                    || name.contains("\\")
                    || !file.toPath().startsWith(dataRoot.toPath())
                    || file.equals(dataRoot)
                    || !names.add(file.getPath())
                    || names.size() > files)
                    throw new IOException("Invalid game file entry");
                mkdir(file.getParentFile());
                // Content is written next to the target under a `.installing` name, so a partial
                // write never appears at the final path.
                File temp = new File(file.getParentFile(), file.getName() + ".installing");
                try
                {
                    try (FileOutputStream output = new FileOutputStream(temp))
                    {
                        for (int read; (read = zip.read(buffer)) != -1;)
                        {
                            total += read;
                            // `total` counts all entries together, so the whole archive may not
                            // exceed the declared `bytes`.
                            if (total > bytes) throw new IOException("Unexpected data size");
                            output.write(buffer, 0, read);
                            // Overall percent; for example, 50,000,000 of 200,000,000 bytes gives
                            // 25. Reports happen only when it changes, so there are at most 101
                            // per unpack.
                            int percent = (int) (total * 100 / bytes);
                            if (percent != lastPercent)
                            {
                                lastPercent = percent;
                                progress.report(percent);
                            }
                        }
                    }
                    zip.closeEntry();
                    // The atomic move replaces any existing file from an earlier install in a
                    // single step.
                    Files.move(temp.toPath(), file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                }
                catch (Throwable error)
                {
                    // On any failure the partial temporary file is removed before the error is
                    // rethrown unchanged.
                    Files.deleteIfExists(temp.toPath());
                    throw error;
                }
                Files.deleteIfExists(temp.toPath());
            }
        }
        // The total size and file count must match the manifest exactly, and the required files
        // must exist, before the marker is written.
        if (total != bytes || names.size() != files || !hasGameData(root))
            throw new IOException("Incomplete game data");
        File marker = new File(root, MARKER);
        File temp = new File(root, MARKER + ".installing");
        try
        {
            // The marker is written last, through its own temporary file, so `ready` can never see
            // a marker for data that is incomplete.
            Files.write(temp.toPath(), id.getBytes(StandardCharsets.US_ASCII));
            Files.move(temp.toPath(), marker.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
        finally
        {
            Files.deleteIfExists(temp.toPath());
        }
    }
}
