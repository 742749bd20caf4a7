/*
 * Checked exception with a message; isAllowed throws it, and addFile passes it on.
 */
package zalderex.transfer.client.core;

/**
 * Fehler des Clients
 */
public class ClientException extends Exception{

  /**
   * Konstruktor mit der Fehlermeldung
   * @param message Meldung
   */
  public ClientException(String message){
    super(message);
  }

}
