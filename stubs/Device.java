// Stand-in for the radar/gun device's firmware: there is no device here. It reads the sketch's
// messages on standard input and answers on standard output; socat joins it to a pseudo-terminal.
// Its arguments are targets, each a distance and an angle (0 to 180):
//   java stubs/Device.java 120 45 200 130
public class Device {

static final int Range = 400;                 //Sensor range, the echo with no target
static final int Beam = 3;                    //Degrees either side of the radar angle
static int[] tDist, tAng;
static boolean sweep, radar, gun;
static int radAng = 90;
static int dir = 1;
static int DP = 2;

public static void main(String[] args) throws Exception
  {
  tDist = new int[args.length / 2];
  tAng = new int[args.length / 2];
  for (int i = 0; i < tDist.length; i++)
    {
    tDist[i] = Integer.parseInt(args[2 * i]);
    tAng[i] = Integer.parseInt(args[2 * i + 1]);
    }
  Thread rx = new Thread(Device::readLink);
  rx.setDaemon(true);
  rx.start();
  while (true)
    {
    Thread.sleep(50);
    step();
    }
  }

static void readLink()
  {
  StringBuilder msg = new StringBuilder();
  try
    {
    int c;
    while ((c = System.in.read()) >= 0)
      {
      if (c == '.')
        {
        handle(msg.toString().trim());
        msg.setLength(0);
        }
        else
        {
        msg.append((char) c);
        }
      }
    }
  catch (Exception e)
    {
    }
  System.exit(0);
  }

static synchronized void handle(String m)
  {
  if (m.startsWith("ZA"))
    {
    send("ZA.");
    }
    else if (m.startsWith("M"))
    {
    sweep = radar = !m.equals("M0");
    gun = m.equals("M2");
    }
    else if (m.startsWith("RS"))
    {
    sweep = m.endsWith("1");
    }
    else if (m.startsWith("U"))
    {
    radar = m.endsWith("1");
    }
    else if (m.startsWith("GA"))
    {
    gun = m.endsWith("1");
    }
    else if (m.startsWith("DP"))
    {
    DP = Integer.parseInt(m.substring(2));
    }
    else if (m.startsWith("RM") || m.equals("RC"))
    {
    sweep = false;
    radAng = m.equals("RC") ? 90 : Integer.parseInt(m.substring(2));
    }
    else if (m.equals("GC"))
    {
    send("!90.");
    }
    else if (m.equals("XX"))
    {
    System.exit(0);                           //The link ends: nothing more is sent
    }
  }

// Every 50 ms with the radar on: steps the sweep, then reports the echo at the radar angle.
static synchronized void step()
  {
  if (!radar)
    {
    return;
    }
  if (sweep)
    {
    radAng += dir * DP;
    if ((radAng <= 0) || (radAng >= 180))
      {
      radAng = Math.max(0, Math.min(180, radAng));
      dir = -dir;
      send(">-1," + radAng + ".");           //Each end redraws the screen
      }
    }
  int echo = Range;
  for (int i = 0; i < tDist.length; i++)
    {
    if ((Math.abs(tAng[i] - radAng) <= Beam) && (tDist[i] < echo))
      {
      echo = tDist[i];
      }
    }
  send(">" + echo + "," + radAng + ".");
  if (gun && (echo < Range))
    {
    send("!" + radAng + ".");
    }
  }

static void send(String m)
  {
  System.out.print(m);
  System.out.flush();
  }
}
