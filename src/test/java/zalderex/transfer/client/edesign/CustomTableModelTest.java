/*
 * Checks CustomTableModel against a temporary tree: folder d holds a.txt (3 bytes), sub/b.txt (5)
 * and sub/c.skip (7), and x.txt (11) lies beside d. setUp builds the tree and a fresh two-column
 * model before every test, so no count carries over.
 */
package zalderex.transfer.client.edesign;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;

public class CustomTableModelTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private CustomTableModel model;
  private File d, a, b, c, x;

  /** Refuses names ending in .skip */
  private static class SkipController extends AbstractTransferController {
    public boolean isAllowed(File f) {
      return !f.getName().endsWith(".skip");
    }
  }

  /**
   * Parent folders are made first so nested paths like sub/b.txt work, and the zero bytes written
   * make the length equal size.
   */
  private File write(File f, int size) throws IOException {
    f.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(f);
    out.write(new byte[size]);
    out.close();
    return f;
  }

  @Before
  public void setUp() throws IOException {
    d = tmp.newFolder("d");
    a = write(new File(d, "a.txt"), 3);
    b = write(new File(d, "sub/b.txt"), 5);
    c = write(new File(d, "sub/c.skip"), 7);
    x = write(new File(tmp.getRoot(), "x.txt"), 11);
    model = new CustomTableModel(new Vector(Arrays.asList("Datei", "Größe")));
  }

  @Test
  public void listsFilesAndFoldersOnce() throws ClientException {
    model.addFile(x);
    model.addFile(d);
    // The second x is ignored, so two rows remain; every column of a row returns the File, and a
    // row past the end gives null.
    model.addFile(x);
    assertEquals(2, model.getRowCount());
    assertEquals(2, model.getColumnCount());
    assertEquals("Größe", model.getColumnName(1));
    assertEquals(x, model.getValueAt(0, 1));
    assertEquals(d, model.getValueAt(1, 0));
    assertNull(model.getValueAt(2, 0));
    assertEquals(Arrays.asList(x.getAbsolutePath(), d.getAbsolutePath()), model.getFilenames());
    assertEquals(Arrays.asList(x, d), model.getData());
  }

  @Test
  public void totalsCountEveryFileWithoutController() throws ClientException {
    model.addFile(x);
    model.addFile(d);
    // Without a controller all three files in d count, 3+5+7 = 15 bytes; the amount adds x for 4
    // files, and the total is 11+15 = 26.
    assertEquals(3, model.getFolderAmount(d));
    assertEquals(15, model.getFolderSize(d));
    assertEquals(4, model.getAmount());
    assertEquals(26, model.getTotalSize());
    CustomTableModel.FolderInfo fi = model.getFolderInfo(d);
    assertEquals(3, fi.getItems());
    assertEquals(15, fi.getSize());
    assertEquals(7, fi.getMaxSize());
    assertEquals(0, model.getFolderAmount(x));
  }

  @Test
  public void controllerDecidesWhichFilesCount() throws ClientException {
    model.setTransferController(new SkipController());
    model.addFile(x);
    model.addFile(d);
    // SkipController drops c.skip: 2 files and 3+5 = 8 bytes in d, 3 files and 19 bytes overall,
    // and the largest file is now b.txt at 5.
    assertEquals(2, model.getFolderAmount(d));
    assertEquals(8, model.getFolderSize(d));
    assertEquals(3, model.getAmount());
    assertEquals(19, model.getTotalSize());
    assertEquals(5, model.getFolderInfo(d).getMaxSize());
  }

  @Test
  public void controllerErrorStopsAddingFolder() {
    model.setTransferController(new AbstractTransferController() {
      public boolean isAllowed(File f) throws ClientException {
        throw new ClientException("refused " + f.getName());
      }
    });
    try {
      // The controller's exception comes out of addFile unchanged.
      model.addFile(d);
      fail("ClientException expected");
    } catch (ClientException e) {
      assertTrue(e.getMessage().startsWith("refused"));
    }
  }

  @Test
  public void removesFilesAndRestoresCounts() throws ClientException {
    model.setTransferController(new SkipController());
    model.addFile(x);
    model.addFile(d);

    // a.txt lies inside d rather than being a row, yet removing it returns true and lowers d's
    // count from 2 to 1; resetFolderInfo recounts from disk.
    assertTrue(model.removeFile(a));
    assertEquals(1, model.getFolderAmount(d));
    assertEquals(2, model.getAmount());
    model.resetFolderInfo();
    assertEquals(2, model.getFolderAmount(d));

    assertTrue(model.removeFiles(Arrays.asList(a, b)));
    // With both counted files of d removed, the d row disappears as well.
    assertEquals(Arrays.asList(x), model.getData());
    assertEquals(1, model.getAmount());

    assertTrue(model.removeFile(x));
    assertEquals(0, model.getRowCount());

    model.addFile(x);
    model.addFile(d);
    // Removing the folder row takes its files out of the amount, leaving x alone, and d then reads
    // 0.
    assertTrue(model.removeFile(d));
    assertEquals(1, model.getAmount());
    assertEquals(0, model.getFolderAmount(d));
    model.addFile(d);
    model.removeAllFiles();
    assertEquals(0, model.getRowCount());
    assertEquals(0, model.getAmount());
  }

  @Test
  public void fileBesideFolderWithSimilarNameKeepsCount() throws ClientException, IOException {
    File other = write(new File(tmp.getRoot(), "dd/y.txt"), 1);
    model.addFile(d);
    // dd/y.txt shares d's path as a string prefix but lies outside it, so nothing is removed.
    assertFalse(model.removeFile(other));
    assertEquals(3, model.getFolderAmount(d));
  }

  @Test
  public void sortsByNameDateAndSize() throws ClientException, IOException {
    File small = write(new File(tmp.getRoot(), "m.txt"), 1);
    File big = write(new File(tmp.getRoot(), "z.txt"), 20);
    // These times give date order m, z, x, unlike name order m, x, z and size order 1, 11, 20
    // bytes.
    x.setLastModified(3000000L);
    small.setLastModified(1000000L);
    big.setLastModified(2000000L);
    model.addFile(big);
    model.addFile(x);
    model.addFile(small);

    model.sortByName(true);
    assertEquals(Arrays.asList(small, x, big), model.getData());
    model.sortBySize(false);
    assertEquals(Arrays.asList(big, x, small), model.getData());
    model.sortByDate(true);
    assertEquals(Arrays.asList(small, big, x), model.getData());
    // sort reuses the last chosen field, date, here descending; after the sorter is set to names,
    // sort(true) gives name order.
    model.sort(false);
    assertEquals(Arrays.asList(x, big, small), model.getData());
    model.getSorter().setSortField(FileComparator.FILENAME_SORT);
    model.sort(true);
    assertEquals(Arrays.asList(small, x, big), model.getData());
  }
}
