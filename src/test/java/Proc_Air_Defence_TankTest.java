/*
 * Drives the running sketch over a serial link that socat builds from two linked pseudo-terminals,
 * with the test playing the device end. A daemon thread collects every byte the sketch writes into
 * rx, and send() writes the device's replies. click() and mouse() post events and then wait three
 * frames, so the sketch has handled them before any check. The sketch, rx, out and the socat
 * process are static state shared by every test. The first two tests and the last are pinned by
 * @Order, and the rest run between them, each first clicking the mode it needs.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.*;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * One test a job of the running sketch: socat joins /dev/ttyUSB0, which the sketch's port list
 * shows, to a pseudo-terminal that the test reads and writes as the device. Clicks are posted as
 * events, so mousePressed() runs on the animation thread as for a real click.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class Proc_Air_Defence_TankTest {

static final String Port = "/dev/ttyUSB0";
static final int Echo = 0xFFFF1E, Shadow = 0x404040, Black = 0;
static Process socat;
static OutputStream device;
/**
 * A StringBuffer, because the reader thread appends to it while test methods read and clear it.
 */
static final StringBuffer rx = new StringBuffer();
static final ByteArrayOutputStream out = new ByteArrayOutputStream();
/**
 * Time of the last successful connect(), against which the handshake test measures the delay
 * before the first ping.
 */
static long connected;
static boolean exited;
/**
 * Overriding exitActual makes the sketch's exit only set exited, so the JVM keeps running and
 * exitTellsDevice can observe the exit.
 */
static Proc_Air_Defence_Tank sketch = new Proc_Air_Defence_Tank()
  {
  public void exitActual()
    {
    exited = true;
    }
  };

@BeforeAll
static void start() throws Exception
  {
  Path dev = Paths.get("target", "device").toAbsolutePath();
  // raw,echo=0 passes bytes through unchanged and sends nothing back, so rx holds only what the
  // sketch wrote.
  socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + Port, "pty,raw,echo=0,link=" + dev).inheritIO().start();
  // socat creates both links asynchronously, so they must exist before the device end is opened or
  // the sketch looks for ports.
  await(() -> Files.exists(Paths.get(Port)) && Files.exists(dev));
  InputStream in = new FileInputStream(dev.toFile());
  device = new FileOutputStream(dev.toFile());
  Thread reader = new Thread(() ->
    {
    try
      {
      // Reads until end of stream, and an IOException silently ends the loop as well.
      for (int c; (c = in.read()) >= 0; )
        {
        rx.append((char) c);
        }
      }
    catch (IOException e)
      {
      }
    });
  // A daemon thread, so its blocking read does not keep the JVM alive after the tests finish.
  reader.setDaemon(true);
  reader.start();
  // Redirected before the sketch starts, so out also captures the status lines printed while it
  // connects.
  System.setOut(new PrintStream(out, true));
  PApplet.runSketch(new String[] { "Proc_Air_Defence_Tank" }, sketch);
  // Waiting a few frames ensures the sketch has drawn its controls before connect() clicks the
  // port field.
  await(() -> sketch.frameCount > 2);
  connect();
  }

@AfterAll
static void stop()
  {
  socat.destroy();
  }

// Clicks the port field until the sketch has the pseudo-terminal open, as a user would.
static void connect()
  {
  // Stops at 10 clicks or as soon as both the name and the flag show the port open; the assert
  // below then fails if it never opened.
  for (int i = 0; (i < 10) && !(Port.equals(sketch.msgCOM) && (sketch.comFlag == 1)); i++)
    {
    click(190, 750);
    }
  assertEquals(Port, sketch.msgCOM);
  connected = System.currentTimeMillis();
  }

static void await(BooleanSupplier done)
  {
  // Five-second limit, polling every 10 ms; the failing assertTrue throws, which ends the wait.
  long end = System.currentTimeMillis() + 5000;
  while (!done.getAsBoolean())
    {
    assertTrue(System.currentTimeMillis() < end, "timed out");
    sketch.delay(10);
    }
  }

static void frames(int n)
  {
  // The count is taken first, so the wait is relative, for example from frame 40 until frame 43.
  int f = sketch.frameCount;
  await(() -> sketch.frameCount >= f + n);
  }

static void mouse(int action, int x, int y, int button)
  {
  // The event is queued and handled on the animation thread, and the three frames give it time to
  // act.
  sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, 1));
  frames(3);
  }

static void click(int x, int y, int button)
  {
  mouse(MouseEvent.PRESS, x, y, button);
  }

static void click(int x, int y)
  {
  click(x, y, PApplet.LEFT);
  }

static void send(String msg) throws IOException
  {
  device.write(msg.getBytes());
  device.flush();
  }

// Waits until the device has received msg, then forgets what it received.
static void sent(String msg)
  {
  // Clearing afterwards means a repeated message needs a fresh copy, so the two ZA0. waits in the
  // handshake test see two separate pings.
  await(() -> rx.toString().contains(msg));
  rx.setLength(0);
  }

static String labels()
  {
  return sketch.msgSwp + " " + sketch.msgRad + " " + sketch.msgGun;
  }

static int pixel(int x, int y)
  {
  // The mask drops the alpha byte, so callers compare against plain 0xRRGGBB values.
  return sketch.get(x, y) & 0xFFFFFF;
  }

static void awaitPixel(int x, int y, int rgb)
  {
  await(() -> pixel(x, y) == rgb);
  }

@Test @Order(1)
void startShowsPortAndConnects()
  {
  assertEquals(1200, sketch.width);
  assertEquals(792, sketch.height);
  assertEquals(Black, pixel(600, 100));
  assertEquals(1, sketch.comFlag);
  assertTrue(out.toString().contains("USB Connected"));
  assertTrue(out.toString().contains("Ready!"));
  }

@Test @Order(2)
void handshakePingsUntilAnswered() throws IOException
  {
  sent("ZA0.");
  // Allows some slack below three seconds for clock and frame timing.
  assertTrue(System.currentTimeMillis() - connected >= 2500, "first ping waits 3 s");
  long first = System.currentTimeMillis();
  sent("ZA0.");
  assertTrue(System.currentTimeMillis() - first >= 700, "then one a second");
  send("ZA.");
  await(() -> sketch.Ping == 0);
  rx.setLength(0);
  sketch.delay(1500);
  assertFalse(rx.toString().contains("ZA"));
  }

@Test
void operatingModeSetsSwitchesAndLamp() throws IOException
  {
  click(180, 650);
  sent("M1.");
  assertEquals("ON ON OFF", labels());
  send(">100,80.");
  await(() -> sketch.Pnt == 1);
  click(260, 650);
  sent("M2.");
  assertEquals("ON ON ON", labels());
  assertEquals(0, sketch.Pnt);
  awaitPixel(260, 684, 0xFF0000);
  // Setting DP by hand shows that choosing mode 0 resets it to 2.
  sketch.DP = 5;
  click(100, 650);
  sent("M0.");
  assertEquals("OFF OFF OFF", labels());
  assertEquals(2, sketch.DP);
  awaitPixel(100, 684, 0x00FF00);
  }

@Test
void switchesToggleAndLabel()
  {
  click(100, 650);
  for (String on : new String[] { "1", "0" })
    {
    click(500, 600);
    sent("RS" + on + ".");
    click(500, 650);
    sent("U" + on + ".");
    click(500, 700);
    sent("GA" + on + ".");
    assertEquals(on.equals("1") ? " ON  ON  ON" : "OFF OFF OFF", labels());
    }
  }

@Test
void centringStopsSweep()
  {
  click(180, 650);
  click(900, 600);
  sent("RC.");
  assertEquals(0, sketch.runFlag);
  click(900, 700);
  sent("GC.");
  }

@Test
void dpKeptWithinOneToEight()
  {
  click(960, 650, PApplet.LEFT);
  sent("DP8.");
  // A second increase at 8 still sends DP8, and a second decrease at 1 still sends DP1, which
  // shows the limits hold.
  click(900, 645);
  sent("DP8.");
  click(960, 650, PApplet.RIGHT);
  sent("DP1.");
  click(900, 670);
  sent("DP1.");
  click(900, 645);
  sent("DP2.");
  assertEquals("2 ", sketch.msgDP);
  }

@Test
void radarModeSendsPingAndColour() throws IOException
  {
  send("ZA.");
  await(() -> sketch.Ping == 0);
  // Resetting LastMillis keeps a timed ping from arriving, so any ZA1. must come from the click.
  sketch.LastMillis = sketch.millis();
  long clicked = System.currentTimeMillis();
  click(1120, 650);
  sent("ZA1.");
  assertTrue(System.currentTimeMillis() - clicked < 500, "sent on the next frame");
  awaitPixel(1120, 684, 0xFF1EFF);
  click(1050, 650);
  sent("ZA0.");
  awaitPixel(1050, 684, Echo);
  send("ZA.");
  }

@Test
void manualAimInRingOnly()
  {
  click(180, 650);
  click(100, 120);
  sent("RM42.");
  assertEquals(0, sketch.runFlag);
  mouse(MouseEvent.DRAG, 1100, 120, PApplet.LEFT);
  sent("RM137.");
  // A point inside the window but outside the ring must send no RM message.
  click(599, 300);
  assertFalse(rx.toString().contains("RM"));
  }

@Test
void echoPlottedAndEachAngleStoredOnce() throws IOException
  {
  click(180, 650);
  send(">100,90.");
  awaitPixel(599, 468, Echo);
  assertEquals(468.5f, sketch.y, 0.01f);
  int stored = sketch.Pnt;
  // 260 echoes at the same angle must add no point; only the new angle 30 adds exactly one.
  for (int i = 0; i < 260; i++)
    {
    send(">150,90.");
    }
  send(">150,30.");
  await(() -> sketch.Angle == 30);
  assertEquals(stored + 1, sketch.Pnt);
  for (int i = 0; i < 250; i++)
    {
    send(">150," + (10 + i % 2) + ".");
    }
  send(">150,31.");
  await(() -> sketch.Angle == 31);
  // A distance of -1 clears the stored points, and a distance of 0 clears them too while leaving
  // distance at its last value, 120.
  send(">-1,30.");
  await(() -> sketch.Pnt == 0);
  send(">120,60.");
  await(() -> sketch.Pnt == 1);
  send(">0,45.");
  await(() -> sketch.Pnt == 0);
  assertEquals(120f, sketch.distance);
  }

@Test
void gunAngleDrawn() throws IOException
  {
  click(180, 650);
  send("!90.>100,0.");
  awaitPixel(599, 330, 0xFF8000);
  }

@Test
void refreshRepaintsInShadow() throws IOException
  {
  click(180, 650);
  send(">200,45.!90.>200,45.");
  await(() -> sketch.GxyS);
  click(1120, 80);
  assertEquals(1, sketch.runFlag);
  assertEquals(0, sketch.Pnt);
  assertEquals(Shadow, pixel(445, 423));
  assertEquals(Shadow, pixel(599, 330));
  }

@Test
void coordinateReadoutFollowsMouse()
  {
  click(10, 10);
  mouse(MouseEvent.MOVE, 300, 200, 0);
  awaitPixel(360, 212, 0xFFFFFF);
  click(10, 10);
  awaitPixel(360, 212, Black);
  }

@Test
void linkClosesAndReopens()
  {
  // A right click closes the port, and clicks made while it is closed must send nothing.
  click(190, 750, PApplet.RIGHT);
  assertEquals("----", sketch.msgCOM);
  assertTrue(out.toString().contains("COM Port Closed"));
  rx.setLength(0);
  click(180, 650);
  sketch.delay(300);
  assertFalse(rx.toString().contains("M1."));
  connect();
  // A fresh connection leaves DP at 1.
  assertEquals(1, sketch.DP);
  click(180, 650);
  sent("M1.");
  }

@Test @Order(Integer.MAX_VALUE)
void exitTellsDevice()
  {
  // ESC, key code 27, must make the sketch send XX. to the device before it exits.
  sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, (char) PApplet.ESC, 27));
  sent("XX.");
  await(() -> exited);
  }
}
