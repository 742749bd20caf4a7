/*
 * Orders files by the one field chosen through setSortField: modification time or length, compared
 * as longs, or else the name; the table model's sorter uses it, as the tests reach it through
 * getSorter.
 */
package zalderex.transfer.client.edesign;

import java.io.File;
import java.util.Comparator;

/**
 * Vergleicht Dateien nach Name, Datum oder Größe
 */
public class FileComparator implements Comparator<File>{

  public static final int FILENAME_SORT = 0;

  public static final int DATE_SORT = 1;

  public static final int SIZE_SORT = 2;

  private int sortField = FILENAME_SORT;

  /**
   * Sortierfeld setzen
   * @param field FILENAME_SORT, DATE_SORT oder SIZE_SORT
   */
  public void setSortField(int field){
    sortField = field;
  }

  /**
   * Zwei Dateien nach dem gesetzten Sortierfeld vergleichen
   * @param a erste Datei
   * @param b zweite Datei
   * @return negativ, 0 oder positiv, wenn a vor, gleich oder nach b kommt
   */
  public int compare(File a, File b){
    if(sortField==DATE_SORT){
      return Long.compare(a.lastModified(), b.lastModified());
    }
    if(sortField==SIZE_SORT){
      return Long.compare(a.length(), b.length());
    }
    // Any field other than DATE_SORT or SIZE_SORT lands here, and the case-sensitive comparison
    // puts B.txt before a.txt.
    return a.getName().compareTo(b.getName());
  }

}
