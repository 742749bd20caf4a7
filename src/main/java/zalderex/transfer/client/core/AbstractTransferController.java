package zalderex.transfer.client.core;

import java.io.File;

/**
 * Basisklasse der Controller, die über die zulässigen Dateien entscheiden.
 * Das aufrufende Programm leitet davon ab.
 */
public abstract class AbstractTransferController implements TransferController{

  /**
   * Prueft, ob eine Datei uebertragen werden darf
   * @param f Datei
   * @return true wenn die Datei zulaessig ist, andernfalls false
   */
  public abstract boolean isAllowed(File f) throws ClientException;

}
