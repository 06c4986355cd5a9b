import java.io.ByteArrayOutputStream;
import java.io.Serializable;

//######################################################################
//# Storage: the recorded bytes, as Save writes them to record_and_play
public class Storage implements Serializable {
  private byte data[];

  //---------------------------------------------------------------
  public Storage(ByteArrayOutputStream out) {
    data = out.toByteArray();
  }
  //---------------------------------------------------------------
  public byte[] getData() {
    return data;
  }
}
