package zalderex.transfer.client.core;

/**
 * Steuert eine Übertragung. Das aufrufende Programm übergibt eine Implementierung
 * an das Tabellenmodell.
 */
public interface TransferController{

}
