/*
 * Holds the current settings in static fields and fills them from the record store that
 * SettingsForm writes. load reads every record in turn: a boolean, an int font type, an int name
 * length and that many name bytes, so the last record read wins. Any exception, such as a missing
 * store, ends loading silently and keeps whatever values were already set.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsStore
{
  public static boolean useScroll;
  public static int fontType;
  public static String userName;

  public static void load()
  {
    try {
      RecordStore recordStore = RecordStore.openRecordStore("DevClient14", false);
      RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

      while (records.hasNextElement()) {
        byte[] data = records.nextRecord();
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));

        SettingsStore.useScroll = inputStream.readBoolean();
        fontType = inputStream.readInt();
        int size = inputStream.readInt();
        // A zero length leaves userName unchanged.
        if (size > 0)
          {
            data = new byte[size];
            inputStream.read(data, 0, size);
            userName = new String(data);
          }
        inputStream.close();
      }
      recordStore.closeRecordStore();
    } catch (Exception exception) { }
  }
}
