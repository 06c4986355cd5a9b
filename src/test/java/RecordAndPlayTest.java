/*
 * Drives a RecordAndPlay window by clicking its buttons, moving sound through audio lines and the
 * record_and_play file, then checks button states, saved bytes, heard output and open line counts.
 * Each test gets a fresh window that close disposes. The playback tests load a second of seeded
 * noise, capture four seconds from the monitor line and look for the DSP.distort version of it, so
 * DSP and the window must agree on mode names.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Test;

//######################################################################
//# Runs under the stand-ins of stubs/run.sh: a display, and a PulseAudio sink whose monitor is
//# the default input line, so what goes out of one line comes back in the other.
public class RecordAndPlayTest {
  /**
   * One second of the format below: 44100 frames of 4 bytes (16-bit stereo) is 176400 bytes.
   */
  private static final int SECOND = 176400;
  private AudioFormat format = new AudioFormat(
    AudioFormat.Encoding.PCM_SIGNED, 44100.0F, 16, 2, 4, 44100.0F, false);
  private RecordAndPlay window = new RecordAndPlay();

  @After
  public void close() {
    window.dispose();
  }
  //---------------------------------------------------------------
  @Test
  public void recordCapturesThePlayedSoundUntilStop() throws Exception {
    int open = openLines();
    assertEnabled("Record Load");
    click("Record");
    assertEnabled("Stop");
    byte[] signal = noise(SECOND);
    SourceDataLine line = AudioSystem.getSourceDataLine(format);
    line.open(format);
    line.start();
    line.write(signal, 0, signal.length);
    // Drain blocks until the whole second has played, so Stop comes only after the recorder could
    // hear it.
    line.drain();
    line.close();
    click("Stop");
    assertEnabled("Record Play Save Load");
    awaitThreads(RecordAndPlay.Recorder.class);
    click("Save");
    // The saved recording must contain the played noise from 0.1 s on.
    assertTrue(holds(read(), signal));
    click("Record");
    click("Stop");
    awaitThreads(RecordAndPlay.Recorder.class);
    // A second Record and Stop must leave just one more line open than at the start.
    assertEquals(open + 1, openLines());
  }
  //---------------------------------------------------------------
  @Test
  public void loadReadsBackWhatSaveWrites() throws Exception {
    click("Record");
    Thread.sleep(200);
    click("Stop");
    awaitThreads(RecordAndPlay.Recorder.class);
    byte[] data = noise(1000);
    write(data);
    click("Load");
    // Deleting the file makes Save write it afresh from the loaded bytes, so the check sees what
    // Load read.
    new File("record_and_play").delete();
    click("Save");
    assertArrayEquals(data, read());
  }
  //---------------------------------------------------------------
  @Test
  public void loadWithoutFileLeavesPlayDisabled() {
    new File("record_and_play").delete();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    System.setErr(new PrintStream(err, true));
    try {
      click("Load");
    } finally {
      // Restoring stderr in finally keeps later tests printing normally even if the click throws.
      System.setErr(stderr);
    }
    assertTrue(err.toString().startsWith("I/O problems: "));
    assertEnabled("Record Load");
  }
  //---------------------------------------------------------------
  @Test
  public void playSendsTheRecording() throws Exception {
    // With no boxes ticked, the expected sound is DSP's output for the unknown mode none, which is
    // the input unchanged.
    assertPlays("none");
    int open = openLines();
    click("Play");
    click("Play");
    // The Player threads of both clicks must end, leaving as many lines open as before.
    awaitThreads(RecordAndPlay.Player.class);
    assertEquals(open, openLines());
  }

  @Test
  public void backwardPlaysEachSecondReversed() throws Exception {
    assertPlays("backward", "Backward");
  }

  @Test
  public void slowPlaysTwiceAsLong() throws Exception {
    assertPlays("slow", "Slow");
  }

  @Test
  public void fastPlaysHalfAsLong() throws Exception {
    // The Fast box is expected to play as mode fast2.
    assertPlays("fast2", "Fast");
  }

  @Test
  public void echoPlaysTheDelayedTaps() throws Exception {
    assertPlays("echo", "Echo");
  }
  //---------------------------------------------------------------
  // Loads a second of noise, ticks the boxes, clicks Play and looks in four seconds of the
  // output for the noise as DSP turns it in that mode.
  private void assertPlays(String mode, String... boxes) throws Exception {
    byte[] recording = noise(SECOND);
    write(recording);
    click("Load");
    for (String box : boxes) {
      click(box);
    }
    TargetDataLine monitor = AudioSystem.getTargetDataLine(format);
    monitor.open(format);
    // The monitor starts before Play so the start of the output is captured.
    monitor.start();
    click("Play");
    // Four seconds hold the two seconds slow makes of the one-second recording.
    byte[] heard = new byte[4 * SECOND];
    monitor.read(heard, 0, heard.length);
    monitor.close();
    assertTrue(holds(heard, DSP.distort(recording, mode)));
  }

  // Stop lets the Recorder finish its last read of up to one second; a Player ends with its line.
  private static void awaitThreads(Class<? extends Thread> type) throws InterruptedException {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (type.isInstance(thread)) {
        // Each matching thread gets up to three seconds; one still alive fails the test.
        thread.join(3000);
        assertFalse(thread.isAlive());
      }
    }
  }

  // The lines open on any mixer.
  private static int openLines() {
    int open = 0;
    for (Mixer.Info info : AudioSystem.getMixerInfo()) {
      Mixer mixer = AudioSystem.getMixer(info);
      open += mixer.getSourceLines().length + mixer.getTargetLines().length;
    }
    return open;
  }

  private void click(String text) {
    button(text).doClick();
  }

  private AbstractButton button(String text) {
    for (Component c : window.getContentPane().getComponents()) {
      // Every content-pane component is cast to a button, so the pane must hold buttons only; text
      // is matched exactly.
      if (((AbstractButton) c).getText().equals(text)) {
        return (AbstractButton) c;
      }
    }
    throw new AssertionError("no " + text);
  }

  private void assertEnabled(String enabled) {
    for (String text : "Record Stop Play Save Load".split(" ")) {
      // A button must be enabled exactly when named in the list; "Record Load" demands Stop, Play
      // and Save disabled.
      assertEquals(text, Arrays.asList(enabled.split(" ")).contains(text), button(text).isEnabled());
    }
  }

  private static byte[] noise(int length) {
    byte[] bytes = new byte[length];
    // Seeding with the length makes equal lengths give equal bytes across calls.
    new Random(length).nextBytes(bytes);
    return bytes;
  }

  // The sound line drops the first milliseconds of each stream, so the match starts 0.1 s in.
  private static boolean holds(byte[] heard, byte[] sound) {
    // 17640 bytes, 0.1 s: the part of the sound before this is not compared.
    int from = SECOND / 10;
    // Steps of 4 bytes try each frame boundary in heard while the compared range, 158760 bytes for
    // one second, still fits.
    for (int i = 0; i + sound.length - from <= heard.length; i += 4) {
      if (Arrays.equals(heard, i, i + sound.length - from, sound, from, sound.length)) {
        return true;
      }
    }
    return false;
  }

  private static void write(byte[] data) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(data);
    ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream("record_and_play"));
    os.writeObject(new Storage(out));
    os.close();
  }

  private static byte[] read() throws Exception {
    ObjectInputStream is = new ObjectInputStream(new FileInputStream("record_and_play"));
    byte[] data = ((Storage) is.readObject()).getData();
    is.close();
    return data;
  }
}
