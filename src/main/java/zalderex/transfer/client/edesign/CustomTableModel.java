package zalderex.transfer.client.edesign;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;

/**
 * Model, das Dateien in einer Tabelle anzeigt
 */
public class CustomTableModel extends AbstractTableModel{

  private FileComparator sorter = null;

  private Object[] columnNames  = null;

  private List sdata = null;

  private HashMap folders = null;

  private TransferController transferController = null;

  /**
   * Konstruktor mit den Spaltennamen
   */
  public CustomTableModel(Vector names){
    sorter = new FileComparator();
    columnNames = names.toArray();
    sdata = new ArrayList();
    folders = new HashMap();
  }

  /**
   * Controller setzen
   * @param tc ein gesetzter Controller
   */
  public void setTransferController(TransferController tc){
    transferController = tc;
  }

  /**
   * Controller holen
   * @return verwendeter Controller
   */
  public TransferController getTransferController(){ return transferController; }

  /**
   * Referenz auf interne Datenliste zurückgeben
   * @return Liste mit File-Objekten
   */
  public List getData(){
    // This is the live list, not a copy. Changes made through it bypass the folder bookkeeping in
    // folders.
    return sdata;
  }



  /**
   * Sortiertool zurückgeben
   * @return FileComparator
   */
  public FileComparator getSorter(){
    return sorter;
  }

  /**
   * Namen der verwalteten Dateien zurückgeben
   * @return Zeichenketten mit Dateinamen
   */
  public List getFilenames(){
    ArrayList al = new ArrayList();
    if(sdata!=null && sdata.size()>0){
      Iterator it = sdata.iterator();
      while(it.hasNext()){
        File f = (File)it.next();
        al.add(f.getAbsolutePath());
      }
    }
    return al;
  }

  /**
   * Setzt die Dateianzahl aller Ordner auf den ursprünglich gezählten Wert zurück
   */
  public void resetFolderInfo(){
      // Restores only the counts. Rows already removed from sdata stay removed.
      Iterator it = folders.keySet().iterator();
    while(it.hasNext()){
      FolderInfo fi = (FolderInfo)folders.get(it.next());
      fi.reset();
    }
  }

  /**
   * Liefert die Informationen eines Ordners
   * @param folder zu untersuchender Ordner
   * @return Ordnerinformationen
   */
  public FolderInfo getFolderInfo(File folder) throws ClientException{
    // The result is computed fresh and not stored in folders, so it has no effect on the totals.
    FolderInfo fi = new FolderInfo();
    fi.countFiles(folder);
    return fi;
  }


  /**
   * Fügt eine neue Datei hinzu.
   * @param f die neue Datei
   */
  public void addFile(File f) throws ClientException{
    if(f!=null){
      // Duplicates are detected with File.equals and ignored, so a file appears in at most one
      // row.
      if(!sdata.contains(f)){
        sdata.add(f);

        if(f.isDirectory()){
          FolderInfo fi = new FolderInfo();
          // The count and size are taken once, when the folder is added. Later changes on disk are
          // not seen until the folder is added again.
          fi.countFiles(f);
          folders.put(f, fi);
        }
      }
    }
  }

  /**
   * Löscht angegebene Datei
   * @param f die zu löschende Datei
   */
  public boolean removeFile(File f){
    boolean changed = false;
    if(sdata.size()>0){
      changed = sdata.remove(f);

      // Und jetzt checken ob es sich um eine Datei de Ordners handelt'
      Iterator it = folders.keySet().iterator();
      while(it.hasNext()){
        File key = (File)it.next();
        FolderInfo fi = (FolderInfo)folders.get(key);

        // Wenn es der eigentliche Hauptordner gewesen ist, so letzteren
        // auch aus der Liste löschen
        if(f.equals(fi.getFolder())){
          folders.remove(key);
          break;
        }
        else if(fi.isFileInFolder(f)){
          fi.removeFile(f);
          if(fi.getItems()<=0){
            folders.remove(key);
            sdata.remove(key);
          }
          changed = true;
          break;
        }
      }
    }
    return changed;
  }

  /**
   * Löscht Dateien anhand der übergebenen Liste
   * @param list Liste der zu löschenden Dateien
   */
  public boolean removeFiles(List list){
    boolean changed = false;
    if(list!=null && sdata.size()>0){
      Iterator it = list.iterator();
      while(it.hasNext()){
        File f = (File)it.next();
        changed = removeFile(f) || changed;
      }
    }
    return changed;
  }

  /**
   * Loescht aele Dateien aus der internen Liste
   */
  public void removeAllFiles(){
    sdata.clear();
    folders.clear();
  }

  /**
   * Returning the amount of files in this list
   * @return Anzahl der Dateien
   */
  public int getAmount(){
      // The sum is kept as a long and narrowed to int only on return.
      long amount = sdata.size();
      // Potenzielle andere Dateien hinzufügen, die in Ordnern
    // enthalten sein können:
      Iterator it = folders.keySet().iterator();
      while(it.hasNext()){
        FolderInfo fi =  (FolderInfo)folders.get(it.next());
        // Each folder already occupies one row in sdata, so only its extra files are added. Two
        // plain files plus one folder holding 5 files give 3 + (5 - 1) = 7.
        amount += fi.getItems() - 1;
      }
    return (int)amount;
  }

  /**
   * Groesse eines Ordners liefern
   * @param folder der zu untersuchende Ordner
   * @return Gesamtlaenge
   */
  public long getFolderSize(File folder){
    long size = 0;

    FolderInfo fi = (FolderInfo)folders.get(folder);
    if(fi!=null){
      size = fi.getSize();
    }

    return size;
  }

  /**
   * Menge der in einem Ordner befindlichen Dateien
   * @param folder der zu untersuchende Ordner
   * @return Gesamtanzahl
   */
  public long getFolderAmount(File folder){
    long amount = 0;

    FolderInfo fi = (FolderInfo)folders.get(folder);
    if(fi!=null){
      amount = fi.getItems();
    }

    return amount;
  }


  /**
   * Gesamtgröße der verwalteten Dateien
   * @return Gesamtlaenge
   */
  public long getTotalSize(){
    long size = 0;
    if(sdata!=null && sdata.size()>0){
      Iterator it = sdata.iterator();
      while(it.hasNext()){
        File file = (File)it.next();
        if(file.isDirectory()){
          // Folder rows contribute the size counted when they were added, not a current reading
          // from disk.
          size += getFolderSize(file);
        }
        else{
          size += file.length();
        }
      }
    }
    return size;
  }

  /**
   * Klasse, mit deren Hilfe einzelne Abfragen an einem Ordner vorgenommen
   * werden können.
   */
  public class FolderInfo{
    private long items = 0;
    private long initialitems = 0;

    private long size = 0;
    private long maxsize = 0;
    private File folder = null;

    /**
     * Liefert die Anzahl der Dateien im Ordner.
     * @return Anzahl der Dateien
     */
    public long getItems(){
      return items;
    }

    /**
     * Liefert die Gesamtlaenge
     * @return Gesamtlaenge
     */
    public long getSize(){
      return size;
    }

    /**
     * Liefert die Laenge der grössten im Ordner enthaltenen Datei
     * @return Laenge der groessten Datei
     */
    public long getMaxSize(){
      return maxsize;
    }

    /**
     * Liefert den gecheckten Ordner
     * @return der gechte Ordner
     */
    public File getFolder(){
      return folder;
    }

    /**
     * Zaehlt die Dateien in dem angegebenen Ordner inkl. aller darin enthaltenen
     * Unterordner.
     * @param folder Ordner
     */
    public void countFiles(File folder) throws ClientException{
     items = 0;
     size = 0;
      this.folder = folder;
      countFilesRecursively(folder);
      // Stored so that reset() can restore the count after files were removed from it.
      initialitems = items;
    }

    /**
     * Entfert Datei virtuell von der Liste.
     * @param file die zu entfernende Datei
     */
    public void removeFile(File file){
      // Only the counter changes; size and maxsize keep the values from counting.
      items--;
    }


    /**
     * Ueber alle Eintraege iterieren und rekursiv zaehlen
     * @param folder zu untersuchender Ordner
     */
    private void countFilesRecursively(File folder) throws ClientException{
      // A plain file passed in directly counts as one item if allowed. Directories themselves are
      // never counted, only the files below them.
      if(!folder.isDirectory()){
        if(isAllowed(folder)){
          items++;
          size = size + folder.length();
          if(folder.length()>=maxsize){ maxsize = folder.length(); }
        }
      }
      else{
        File[] files = folder.listFiles();
        // A folder that cannot be read gives null and adds no files.
        for(int i=0; files!=null && i<files.length; i++){
          File f = files[i];

          if(f.isDirectory()){
            countFilesRecursively(f);
          }
          else{
            if(isAllowed(f)){
              items++;
              size = size + f.length();
              if(f.length()>=maxsize){ maxsize = f.length(); }
            }
          }
        }
      }
    }

    /**
     * Datei enthalten?
     * @param file die zu prüfende Datei
     * @return true wenn die Datei im Ordner enthalten ist, andernfalls false
     */
    public boolean isFileInFolder(File file){
        boolean ok = false;
        if(file!=null && folder!=null){
            String filePath = file.getAbsolutePath();
            String folderPath = folder.getAbsolutePath();
            // The trailing separator keeps "/data/a" from matching "/data/ab/x". A root path of
            // length 1 already ends in the separator and is left as is.
            if(folderPath.length()>1 && !folderPath.endsWith(File.separator)){
              folderPath += File.separator;
            }

            // Matches when the file's absolute path starts with the folder path and the separator.
            if(filePath.startsWith(folderPath)){
              ok = true;
            }
        }
      return ok;
    }

    /**
     * Prueft, ob eine Datei dem Controller zufolge zulaessig ist oder nicht
     * @param f Datei
     * @return true wenn die Datei zulaessig ist, andernfalls false
     */
    private boolean isAllowed(File f) throws ClientException{
      boolean allowed = true;
      if(transferController!=null){
        // When a controller is set, it must be an AbstractTransferController. Without one, every
        // file is allowed.
        allowed = ((AbstractTransferController)transferController).isAllowed(f);
      }
      return allowed;
    }

    /**
     * Interne Daten zuruecksetzen
     */
    public void reset(){
      items = initialitems;
    }

  }


  /**
   * Gesamtanzahl der Spalten zurückgeben
   * @return Spaltenmenge
   */
  public int getColumnCount() {
    return columnNames.length;
  }

  /**
   * Menge der Zeilen
   * @return Anzahl der Zeilen
   */
  public int getRowCount() {
    if(sdata!=null){
      return sdata.size();
    }
    return 0;
  }

  /**
   * Spaltennamen zurückgeben
   * @param col gewünschte Spalte
   * @return der Name der ausgewählten Spalte
   */
  public String getColumnName(int col) {
    return (String)columnNames[col];
  }

  /**
   * Datei der angegebenen Zeile zurückgeben
   * @param row Zeile
   * @param col Spalte
   * @return der Inhalt
   */
  public Object getValueAt(int row, int col) {
    Object value = null;
    File data = null;
    if(sdata!=null && sdata.size()>row){
      // Every column returns the same File. Rows at or beyond the list size yield null.
      value = sdata.get(row);
      if(value instanceof File){
        data = (File)value;
      }
    }
    return data;
  }

  /**
   * Prüft, ob die angegebene Zelle editiert werden kann
   * @param row Zeile
   * @param col spalte
   * @return immer false, da keine Zelle editierbar ist
   */
  public boolean isCellEditable(int row, int col) {
    return false;
  }

  /**
   * Ohne Wirkung, da die Tabelle nicht editierbar ist
   * @param value der Wert
   * @param row Zeile
   * @param col Spalte
   */
  public void setValueAt(Object value, int row, int col) {

  }

  /**
   * Sortieren
   */
  public void sortByName(boolean ascend){
      // The sort field stays set on the shared sorter for later calls to sort().
      sorter.setSortField(FileComparator.FILENAME_SORT);
      sort(ascend);
  }


  /**
   * Sortieren
   */
  public void sortByDate(boolean ascend){
      sorter.setSortField(FileComparator.DATE_SORT);
      sort(ascend);
  }

  /**
   * Sortieren
   */
  public void sortBySize(boolean ascend){
      sorter.setSortField(FileComparator.SIZE_SORT);
      sort(ascend);
  }


  /**
   * Angaben entsprechend sortieren
   * @param ascend true wenn die Liste aufsteigend sortiert werden soll, false bei absteigender Sortierung
   */
  public void sort(boolean ascend){
    if(sdata!=null){
      Collections.sort(sdata, sorter);
      // Descending order is the ascending result reversed, so the sort field last set on the
      // sorter also applies.
      if(!ascend){ Collections.reverse(sdata); }
    }
  }

}
