/**
 * A loaded data resource and its read position.
 */
public class DataBlob {
   /**
    * Holds one byte per number of the /tab file.
    */
   public byte[] bytes;

   /**
    * The offset of the next byte readBytes returns; each read moves it on.
    */
   int pos;
}
