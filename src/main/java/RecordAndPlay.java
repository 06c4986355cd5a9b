/*
 * Provides a Swing window that records audio from a capture line, plays it back with optional
 * effects, and saves or loads it. Record opens lineIn and starts a Recorder thread, which copies
 * one-second chunks into out until Stop clears running. Play snapshots out as an AudioInputStream
 * and opens lineOut for a Player thread. Player runs each chunk through DSP according to the
 * checkboxes and writes it to the line. Save and Load serialize a Storage object to the file
 * record_and_play in the working directory. Button enabling keeps Play and Save unavailable until
 * out holds data.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;

//######################################################################
//# Record and Play
public class RecordAndPlay extends JFrame {
  /**
   * 16-bit signed little-endian stereo at 44100 Hz. The frame size of 4 is 2 channels times 2
   * bytes, and the little-endian order matches the byte layout DSP assumes.
   */
  private AudioFormat format = new AudioFormat(
    AudioFormat.Encoding.PCM_SIGNED, 44100.0F, 16, 2, 4, 44100.0F, false);
  /**
   * Shared by record and play. Each call overwrites it with a capture or playback description.
   */
  private DataLine.Info info;
  private TargetDataLine lineIn;      
  private SourceDataLine lineOut;   
  /**
   * Holds the recorded or loaded bytes. Recorder.run and LLoad replace it, and play and LSave read
   * it.
   */
  private ByteArrayOutputStream out;  
  /**
   * Set when a Recorder starts, read by the Recorder thread and cleared by Stop on the event thread.
   */
  private volatile boolean running;

  private JButton recordButton = new JButton("Record");
  private JButton stopButton   = new JButton("Stop");
  private JButton playButton   = new JButton("Play");
  private JButton saveButton   = new JButton("Save");
  private JButton loadButton   = new JButton("Load");
  private JCheckBox backwardCheckBox   = new JCheckBox("Backward");
  private JCheckBox slowCheckBox       = new JCheckBox("Slow");
  private JCheckBox fastCheckBox       = new JCheckBox("Fast");
  private JCheckBox echoCheckBox       = new JCheckBox("Echo");
  
  //---------------------------------------------------------------
  public static void main(String argv[]) {
    new RecordAndPlay();
  }
  //---------------------------------------------------------------
  public RecordAndPlay() {
    super("RecordAndPlay");
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // At startup only Record and Load are enabled, since there is nothing yet to play or save.
    recordButton.setEnabled(true);
    stopButton.setEnabled(false);
    playButton.setEnabled(false);
    saveButton.setEnabled(false);
    loadButton.setEnabled(true);
    
    recordButton.addActionListener(new LRecord());
    stopButton.addActionListener(new LStop());
    playButton.addActionListener(new LPlay());
    saveButton.addActionListener(new LSave());
    loadButton.addActionListener(new LLoad());
        
    // Two rows of five cells. The nine components leave the last cell empty.
    getContentPane().setLayout(new GridLayout(2,5));
    getContentPane().add(recordButton);
    getContentPane().add(stopButton);
    getContentPane().add(playButton);
    getContentPane().add(saveButton);
    getContentPane().add(loadButton);
    getContentPane().add(backwardCheckBox);
    getContentPane().add(slowCheckBox);
    getContentPane().add(fastCheckBox);
    getContentPane().add(echoCheckBox);
    
    pack();
    show();
  }
  //---------------------------------------------------------------
  class LRecord implements ActionListener {
    public void actionPerformed(ActionEvent e){
      // Disabling every button except Stop keeps a second recording, a playback or a load from
      // starting while the Recorder thread fills out.
      recordButton.setEnabled(false);
      stopButton.setEnabled(true);
      playButton.setEnabled(false);
      saveButton.setEnabled(false);
      loadButton.setEnabled(false);
      record();
    }
  }
  //---------------------------------------------------------------
  class LStop implements ActionListener {
    public void actionPerformed(ActionEvent e){
      recordButton.setEnabled(true);
      stopButton.setEnabled(false);
      playButton.setEnabled(true);
      saveButton.setEnabled(true);
      loadButton.setEnabled(true);
      // The Recorder notices this only at its next loop check, after the read in progress returns.
      // lineIn stays open until the next record call closes it.
      running = false;
    }
  }
  //---------------------------------------------------------------
  class LPlay implements ActionListener {
    public void actionPerformed(ActionEvent e){
      play();
    }
  }
  //---------------------------------------------------------------
  class LSave implements ActionListener {
    public void actionPerformed(ActionEvent e){
      try{
    	// Overwrites any earlier file of the same name.
    	ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream("record_and_play"));
        Storage st = new Storage(out);
        os.writeObject(st);
        os.close();
      }catch (IOException exception) {
        System.err.println(
          "I/O problems: " + exception);
      }
    }
  }
  //---------------------------------------------------------------
  class LLoad implements ActionListener {
    public void actionPerformed(ActionEvent e){
      try{
    	ObjectInputStream is = new ObjectInputStream(new FileInputStream("record_and_play"));
        // Any failure, including a wrong class or a missing file, is caught by the broad catch
        // below.
        Storage st = (Storage) is.readObject();
        is.close();
        // On a failed load out keeps its previous contents and Play its state.
        out = new ByteArrayOutputStream();
        out.write( st.getData() , 0 , st.getData().length );
        playButton.setEnabled(true);
      }catch (Exception exception) {
        System.err.println(
          "I/O problems: " + exception);
      }
    }
  }
  //---------------------------------------------------------------
  private void record() {
    try {
      info = new DataLine.Info(TargetDataLine.class, 
                               format);
      // The previous recording's line is released before a new one is opened.
      if (lineIn != null) {
        lineIn.close();
      }
      // Opening and starting the line before the Recorder exists means its first read already
      // receives data. The Recorder constructor starts its own thread.
      lineIn = (TargetDataLine) AudioSystem.getLine(info);
      lineIn.open(format);
      lineIn.start();
      new Recorder(this);
    } catch (LineUnavailableException ex) {
      System.err.println(
        "Line unavailable: " + ex);
      // Exit codes are distinct per failure: -1 for recorder I/O, -2 for an unavailable capture
      // line, -3 for player I/O and -4 for an unavailable playback line.
      System.exit(-2);
    }
  }
  //---------------------------------------------------------------
  private void play() {    
    try {
      // toByteArray returns a copy, so playback uses a snapshot of the recording.
      byte audio[] = out.toByteArray();
      ByteArrayInputStream input = new ByteArrayInputStream(audio);
      final AudioInputStream ais =
        new AudioInputStream(
        input, format, audio.length / format.getFrameSize());
      info = new DataLine.Info(SourceDataLine.class, 
                               format);
      // Each Play opens a new line. Player keeps its own reference and closes that line when
      // playback ends.
      lineOut = (SourceDataLine) AudioSystem.getLine(info);
      lineOut.open(format);
      lineOut.start();
      new Player(this,ais);
    } catch (LineUnavailableException ex) {
      System.err.println(
        "Line unavailable: " + ex);
      System.exit(-4);
    }
  }
  //---------------------------------------------------------------
  static class Recorder extends Thread {
    private final RecordAndPlay owner;
    int bufferSize;  
    byte buffer[]; 

    public Recorder(RecordAndPlay owner) {
      this.owner = owner;
      // 44100 frames per second times 4 bytes gives 176400 bytes, so each read takes up to one
      // second of audio.
      bufferSize = 
        (int) owner.format.getSampleRate() * 
        owner.format.getFrameSize();
        buffer = new byte[bufferSize];
        // running is set before start so the loop in run does not exit at once. It is set on the
        // event thread inside the Record handler.
        owner.running = true;
        start();
    }

    public void run() {
      // A fresh stream is created when the thread begins, which discards the previous recording.
      owner.out = new ByteArrayOutputStream();
      try {
        while (owner.running) {           
          int count = owner.lineIn.read(buffer, 0, buffer.length);
          if (count > 0) {
             owner.out.write(buffer, 0, count);
          }
        }
        owner.out.close();
      } catch (IOException ex) {
        System.err.println(
          "I/O problems: " + ex);
        System.exit(-1);
      }
    }
  }
  //---------------------------------------------------------------
  static class Player extends Thread {
    private final RecordAndPlay owner;
    private final SourceDataLine line;
    AudioInputStream ais;
    int bufferSize;  
    byte buffer[]; 
    
    public Player(RecordAndPlay owner, AudioInputStream ais) {
      this.owner = owner;
      line = owner.lineOut;
      bufferSize = 
                (int) owner.format.getSampleRate() * 
                owner.format.getFrameSize();
      buffer = new byte[bufferSize];
      this.ais = ais;
      start();
    }

    /**
     * The effects are checked for each chunk, so toggling a checkbox during playback applies from
     * the next one-second chunk.
     */
    public void run() {
      byte bufferTmp[];
      try {
        int count;
        while ((count = ais.read(
                   buffer, 0, buffer.length)) != -1) {
          // Backward and echo keep the length and replace buffer, so the next read fills the new
          // array. Echo delays act within one chunk and do not carry across chunk boundaries.
          if( owner.backwardCheckBox.isSelected() ){
              buffer = DSP.distort(buffer,"backward");
          }
          if( owner.echoCheckBox.isSelected() ){
              buffer = DSP.distort(buffer,"echo");
          }
          // Slow and fast change the length, so their results go to bufferTmp and buffer keeps its
          // read size. With both selected, slow doubles 176400 bytes to 352800 and fast2 halves it
          // back to 176400.
          bufferTmp = null;
          if( owner.slowCheckBox.isSelected() ){
              bufferTmp = DSP.distort(buffer,"slow");
          }
          if( owner.fastCheckBox.isSelected() ){
              if(bufferTmp == null){
                  bufferTmp = DSP.distort(buffer,"fast2");
              }else{
                  bufferTmp = DSP.distort(bufferTmp,"fast2");
              }            
          }
          if (count > 0) {
              if(bufferTmp == null){
                  line.write(buffer, 0, buffer.length);
              }else{
                  line.write(bufferTmp, 0, bufferTmp.length);
              }
          }
        }
        // drain blocks until the queued audio has played, so close does not cut off the final
        // chunk.
        line.drain();
        line.close();
      } catch (IOException ex) {
        System.err.println(
          "I/O problems: " + ex);
        System.exit(-3);
      }
    }
  }
}
