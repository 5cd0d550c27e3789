/*
 * Tests InstallData without starting any activity: reading the manifest, unpacking a ZIP stream
 * under a root folder, and the ready check. The data helper builds a manifest with id, bytes and
 * files. The zip helper writes 4 bytes into every entry, so bytes equals 4 times the entry count,
 * for example 16 for the four required files. A refused unpack must leave neither the
 * .bundled-data marker nor any file ending in .installing.
 */
package com.norlania.mu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The manifest and archive rules that the install rests on. */
public final class InstallDataTest
{
    /**
     * A 64-character lowercase hexadecimal id; the manifest test refuses it in upper case and at
     * 63 characters.
     */
    private static final String ID = "0123456789abcdef".repeat(4);
    /** The required files; the activity test checks the same four from src/test/assets. */
    static final String[] REQUIRED =
        {"Data/Local/Text.bmd", "Data/Custom/Data/NCE.zip", "Data/Enc1.dat", "Data/Dec2.dat"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static InstallData data(String id, String bytes, String files) throws IOException
    {
        Properties manifest = new Properties();
        manifest.setProperty("id", id);
        // A null bytes leaves the key out, to test a manifest without it.
        if (bytes != null) manifest.setProperty("bytes", bytes);
        manifest.setProperty("files", files);
        return new InstallData(manifest);
    }

    /** A ZIP of `names`, every entry holding 4 bytes. */
    private static byte[] zip(List<String> names) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (String name : names)
            {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("data".getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private static List<String> required(String... extra)
    {
        List<String> names = new ArrayList<>(List.of(REQUIRED));
        names.addAll(List.of(extra));
        return names;
    }

    private static void unpack(InstallData data, File root, List<String> names) throws IOException
    {
        // The progress callback is ignored here.
        data.unpack(root, new ByteArrayInputStream(zip(names)), percent -> {});
    }

    @Test
    public void malformedManifestsAreRefused()
    {
        // Each row is id, bytes, files: an upper-case id, a 63-character id, missing bytes, a
        // non-numeric count, zero bytes and zero files. Each one must throw IOException when the
        // manifest is read.
        String[][] manifests = {
            {ID.toUpperCase(), "16", "4"}, {ID.substring(1), "16", "4"},
            {ID, null, "4"}, {ID, "16", "four"}, {ID, "0", "4"}, {ID, "16", "0"}};
        for (String[] m : manifests)
            assertThrows(String.join(",", m[1], m[2]), IOException.class, () -> data(m[0], m[1], m[2]));
    }

    @Test
    public void badOrIncompleteArchivesLeaveNoMarkerAndNoTemporaryFile() throws Exception
    {
        // Rows are declared bytes, declared files and entries. The first four add a fifth entry
        // with matching totals (20 bytes, 5 files), so only its path can fail them: outside Data,
        // a backslash, a .. segment, a . segment. The rest fail on the totals: a fifth entry
        // against 4 files, 20 bytes against 17, 16 bytes against 17, 4 files against 5, and 12
        // bytes with 3 files but Dec2.dat missing.
        Object[][] cases = {
            {"20", "5", required("Other/x.dat")},
            {"20", "5", required("Data/Local\\x.dat")},
            {"20", "5", required("Data/../x.dat")},
            {"20", "5", required("Data/./Enc1.dat")},
            {"20", "4", required("Data/x.dat")},
            {"17", "5", required("Data/x.dat")},
            {"17", "4", required()},
            {"16", "5", required()},
            {"12", "3", List.of("Data/Local/Text.bmd", "Data/Custom/Data/NCE.zip", "Data/Enc1.dat")}};
        for (Object[] c : cases)
        {
            File root = temp.newFolder();
            @SuppressWarnings("unchecked") List<String> names = (List<String>) c[2];
            InstallData data = data(ID, (String) c[0], (String) c[1]);
            assertThrows(names.toString(), IOException.class, () -> unpack(data, root, names));
            assertFalse(new File(root, ".bundled-data").exists());
            // An entry past the declared count or size is refused before it is written.
            assertFalse(new File(root, "Data/x.dat").exists());
            try (Stream<Path> files = Files.walk(temp.getRoot().toPath()))
            {
                // Walks the whole temporary root, so a leftover .installing file beside root also
                // counts; the try closes the stream.
                assertTrue(files.noneMatch(p -> p.toString().endsWith(".installing")));
            }
        }
    }

    @Test
    public void readyNeedsTheSameIdAndTheRequiredFiles() throws Exception
    {
        File root = temp.newFolder();
        InstallData data = data(ID, "16", "4");
        // An exact match: four entries, 16 bytes and 4 files.
        unpack(data, root, required());
        assertTrue(data.ready(root));
        // The marker holds exactly the id's bytes.
        assertArrayEquals(ID.getBytes(), Files.readAllBytes(new File(root, ".bundled-data").toPath()));
        // A different id fails ready over the same files.
        assertFalse(data("f".repeat(64), "16", "4").ready(root));
        // Deleting one required file makes ready false even though the marker matches.
        assertTrue(new File(root, "Data/Dec2.dat").delete());
        assertFalse(data.ready(root));
    }
}
