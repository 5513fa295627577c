/*
 * Drives a Processing window that plots range and angle readings from a serial device as points on
 * a radar background, and sends period-terminated text commands when fixed regions of that image
 * are clicked. serialEvent turns each incoming reading into screen coordinates, stores points at
 * new angles in xV/yV and raises drawFlag or refreshFlag. draw() repaints only from those flags,
 * so handlers seldom redraw the whole screen. Mouse handlers map pixel rectangles to sender
 * methods, which update the shared status strings and their on-screen fields. draw() also sends
 * PingMode$ once a second until the device replies "ZA.".
 */
import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

public class Proc_Air_Defence_Tank extends PApplet {

/**
 * Written only through usbPortWrite, which checks comFlag; getCOMPort sets comFlag after a
 * successful open and closeCOMPort clears it.
 */
Serial usbPort;

/**
 * Starts at -1 so a first reading at angle 0 still counts as a new angle.
 */
int AngLast = -1;
int Angle = 0;
String any = "";
int audFlag = 1;
int CB = 30;
int CG = 255;
int comFlag = 0;
int comListLength = 0;
int comPnt = 0;
String comName = "";
int CR = 255;
String data = "";
float distance = 0;
float distLast = 0;
/**
 * Kept in the range 1 to 8 by sendDPInc.
 */
int DP = 2;
int drawFlag = 0;
int gunFlag = 0;
boolean Gxy = false;
boolean GxyS = false;
PImage img;
int index = 0;
long LastMillis = millis();
int Mode = 0;
int ModeM = 0;
int mON;
int mX, mY;
/**
 * Pixel centre of the radar arc; every plotted point, the gun line and click angles are measured
 * from here.
 */
int originX = 599;
int originY = 577;
/**
 * While true, the next plotted point also becomes the line start, so no segment is drawn from
 * stale coordinates.
 */
boolean Once = true;
int Ping = 1;
int PingDel = 2000;
/**
 * Sent on each ping; sendRadarMode switches it between the two forms.
 */
String PingMode$ = "ZA0.";
/**
 * Count of stored points; storage starts at index 1 and index 0 stays unused.
 */
int Pnt = 0;
float radAng = 0;
int radFlag = 0;
String Radius = "";
int refreshFlag = 1;
int runFlag = 0;
String Theta = "";
int TxtSize = 20;

String msgAud = "ON";
String msgCOM = "None";
String msgDP = "2";
String msgGun = "OFF";
String msgRad = "OFF";
String msgRx = "";
String msgSwp = "OFF";
String msgTx = "";
int mXL, mYL;

/**
 * Text colour for the status fields; red is set during connection attempts and black after a
 * successful open.
 */
int TB = 0;
int TG = 0;
int TR = 255;

float x, y;
float xL, yL;
/**
 * Boxed and left null until the first "!" message sets them.
 */
Float xG, yG;
/**
 * With 200 slots and index 0 unused, at most 199 points are kept.
 */
int[] xV = new int[200];
int[] yV = new int[200];


public void setup()
  {
  img = loadImage("Background 1200x792.png");
  mON = 0;
  textSize(TxtSize);
  drawRadarScrn();
  getCOMPort();
  delay(100);
  println("Ready!");
  }

public void draw()
  {

  if (drawFlag > 0)
    {
    drawFlag = 0;

    // While a sweep runs with the crosshair off, the background is not repainted, so successive
    // points build up as a trace.
    if ((runFlag == 0) || (mON > 0))
      {
      drawRadarScrn();
      }
    drawRxMsg();

    fill(CR, CG, CB);
    stroke(CR, CG, CB);
    ellipse(x, y, 10, 10);
    // Joins each echo to the previous one; xL/yL then move on to the current point.
    line(xL, yL, x, y);
    xL = x;
    yL = y;

    if (Gxy)
      {
      DrawGunAngle();
      Gxy = false;
      // GxyS lets drawShadowData redraw the gun line after a full background repaint.
      GxyS = true;
      }
    }

  if (refreshFlag > 0)
    {
    drawRadarScrn();
    if (Pnt > 0)
      {
      // Redraws stored points in grey and empties the list, so the trace fades after each refresh.
      drawShadowData();
      }
    refreshFlag = 0;
    }

  if (mON > 0)
    {
    drawMouseXY();
    }

  // The first ping waits PingDel (3000 ms after a connect, 0 after sendRadarMode) and later ones
  // come every 1000 ms; once Ping is 0 the timer only reschedules itself every 10000 ms without
  // sending.
  if ((millis() - LastMillis) >= PingDel)
    {
    LastMillis = millis();
    PingDel = 1000;                       //One second intervals
    if (Ping > 0)
      {
      msgTx = PingMode$;
      usbPortWrite(msgTx);                //Send Mode info and "Ping"
      }
      else
      {
      PingDel = 10000;                    //Slow down requests.
      }
    }
  }

public void exit()
  {
  // Goes through usbPortWrite, so nothing is sent when no port is open.
  usbPortWrite("XX.");
  delay(20);
  super.exit();
  }


public void mouseMoved()
  {
  mX = mouseX;
  mY = mouseY;
  if  (mON > 0)
    {
    drawFlag = 1;
    }
  }

public void mousePressed()
  {
  mX = mouseX;
  mY = mouseY;

  // The top-left 30 by 30 corner toggles the crosshair; there is no return, so the same click is
  // still tested against the regions below.
  if ((mX < 30) && (mY < 30))
    {
    if (mON < 1)
      {
      mON = 1;
      }
      else
      {
      mON = 0;
      }
    refreshFlag = 1;
    }

  // Tests run in order and most return, so the first matching rectangle wins.
  if ((mY > 630) & (mY < 679))          //Row-1
    {
    if ((mX >= 54) && (mX < 140))
      {
      sendMode(0);
      return;
      }
    if ((mX >= 140) && (mX < 220))
      {
      sendMode(1);
      return;
      }
    if ((mX >= 220) && (mX < 302))
      {
      sendMode(2);
      return;
      }
    }
                                        //Center lamp area
  if ((mX >= 361) && (mX <= 782))       //Left-Col-1
    {
    if ((mY >= 581) && (mY <= 630))     //Row-1
      {
      toggleRadSweep();
      return;
      }
    if ((mY > 630) && (mY <= 679))      //Row-2
      {
      toggleRadOnOff();
      return;
      }
    if ((mY > 679) && (mY <= 727))      //Row-3
      {
      toggleGunOnOff();
      return;
      }
    }

  if ((mX > 782) && (mX < 1015))        //Right-Col-1
    {
    if ((mY >= 581) && (mY <= 630))     //Row-1
      {
      sendRadCntr();
      return;
      }

    if ((mY > 679) && (mY <= 727))      //Row-3
      {
      sendGunCntr();
      return;
      }
    }

  if ((mX >= 874) && (mX <= 921))       //Left-Col-1
    {
    if ((mY > 630) && (mY <= 659))      //Row-2
      {
      sendDPInc(1);
      return;
      }
    if ((mY > 659) && (mY <= 679))      //Row-3
      {
      sendDPInc(-1);
      return;
      }
    }

  if ((mY >= 630) && (mY <= 678))       //Row-4
    {
    if ((mX >= 1024) && (mX <= 1089))   //Left-Col-2
      {
      sendRadarMode(0);
      return;
      }
    if ((mX > 1089) && (mX <= 1153))   //Right-Col-2
      {
     sendRadarMode(1);
     return;
      }
    }

  if ((mX >= 927) && (mX <= 996) && (mY > 636) && (mY <= 672))    //Row-2,3
    {
    sendDPMinMax();
    return;
    }

  if (mX > 1077 && mX < 1170 && mY > 33 && mY < 126)
    {
    refreshFlag = 1;
    return;
    }

  // radarClick filters further by distance from the origin, so only the outer ring of this
  // rectangle sends anything.
  if (mX > 46 && mX < 1154 && mY > 22 && mY < originY)
    {
    radarClick();
    }

  // resetLink reads mouseButton itself to choose between reconnecting and closing.
  if (mX > 128 && mX < 259 && mY > 733 && mY < 772)
    {
    resetLink();
    }
  }

public void mouseDragged()
  {
  mX = mouseX;
  mY = mouseY;
  if (mX > 72 && mX < 1848 && mY > 30 && mY < originY)
    {
    radarClick();
    }
  }

public void serialEvent(Serial usbPort)
  {

  // bufferUntil('.') in getCOMPort makes this fire once per period-terminated message, and the
  // returned string keeps the period.
  data = (usbPort.readStringUntil('.'));    //(".") triggers a return only

  String test = data.substring(0, 1);
  if (test.length() < 1)
    {
    return;
    }

  if (test.equals(">"))
    {
    // For ">120,45." this leaves "120,45".
    data = data.substring(1, data.length() - 1);//Knock off one leading character and one trailing

    // Readings are ignored while the radar is off.
    if (radFlag > 0)
      {
      msgRx = ">" + data;
      index = data.indexOf(",");    // Find the , position
      Radius = data.substring(0, index);
      distance = parseFloat(Radius);
      // Example: distance 120 at angle 45 gives radAng = PI/4 and x = 599 - 1.085*120*0.7071,
      // about 506.9, with y about 484.9, so angles run from the left horizontal over the top.
      if (distance > 0.0f)
        {
        Theta = data.substring(index + 1, data.length());
        Angle = parseInt(Theta);
        radAng = (parseFloat(Theta) / 180) * PI;
        x = originX - 1.085f * distance * cos(radAng);
        y = originY - 1.085f * distance * sin(radAng);

        if (Once)
          {
          Once = false;
          xL = x;
          yL = y;
          }
        // Only a new angle adds to the stored list, so repeated echoes at one angle are drawn but
        // kept once. Storage starts at index 1, and a full list keeps no more until a refresh
        // empties it.
        if ((Angle != AngLast) && (Pnt < xV.length - 1))
          {
          Pnt++;
          xV[Pnt] = parseInt(x);
          yV[Pnt] = parseInt(y);
          }
        AngLast = Angle;
        drawFlag = 1;
        distLast = distance;
        }
         else
           if (distance < 0.0f)
             {
             refreshFlag = 1;
             }
             else
             {
             distance = distLast;
             refreshFlag = 1;
             }
      }
    }
    else if (test.equals("!"))
    {
    data = data.substring(1, data.length() - 1);//Knock off one leading character and one trailing
    msgRx = "!" + data;
    // The gun angle uses the same degree convention as radar readings and is drawn as a fixed
    // 260-pixel line.
    radAng = (parseFloat(data) / 180) * PI;
    xG = originX - 260 * cos(radAng);
    yG = originY - 260 * sin(radAng);
    Gxy = true;
    }
    else if (test.equals("Z"))
    {
    test = data.substring(0, 3);
    // Only an exact "ZA." reply stops pinging.
    if (test.equals("ZA."))
      {
      Ping = 0;
      msgRx = test;
      }
    }
  }

public void drawCOMMsg()
  {
  // Red while no port is open; TR is then reset to 0, so later fields draw black either way.
  if (comFlag < 1)
    {
    TR = 255;
    }
  drawTxtCtrField(msgCOM, 194, 762);
  TR = 0;
  }

public void drawDPMsg()
  {
  drawTxtCtrField(msgDP, 962, 663);
  }

public void DrawGunAngle()
  {
  strokeWeight(8);
  stroke(255, 128, 0);
  line(originX, originY, xG, yG);
  strokeWeight(1);
  }

public void drawGunMsg()
  {
  drawTxtCtrField(msgGun, 703, 712);
  }

public void drawLamps()
  {
  // Paints all five lamp slots dark first, then lights the ModeM lamp (green, green or red) and
  // the Mode lamp in the plot colour.
  strokeWeight(8);
  stroke(8, 8, 8);
  line(72, 684, 124, 684);
  stroke(8, 8, 8);
  line(154, 684, 206, 684);
  stroke(8, 8, 8);
  line(234, 684, 286, 684);
  stroke(8, 8, 8);
  line(1031, 684, 1083, 684);
  stroke(8, 8, 8);
  line(1095, 684, 1147, 684);
  strokeWeight(6);

  if (ModeM == 0)
    {
    stroke(0, 255, 0);
    line(73, 684, 123, 684);
    }
    else if (ModeM == 1)
    {
    stroke(0, 255, 0);
    line(155, 684, 205, 684);
    }
    else if (ModeM == 2)
    {
    stroke(255, 0, 0);
    line(235, 684, 285, 684);
    }

  if (Mode == 0)
    {
    stroke(CR, CG, CB);
    line(1032, 684, 1082, 684);
    }
    else
    {
    stroke(CR, CG, CB);
    line(1096, 684, 1146, 684);
    }
  strokeWeight(1);
  }

public void drawMouseXY()
  {
  // Redraws only when the pointer has moved since the last label.
  if ((mX != mXL) || (mY != mYL))
    {
    stroke(255, 0, 0, 128);
    strokeWeight(1);
    line(0, mY, 1919, mY);
    line(mX, 0, mX, 1079);

    int zX, zY;
    // The label flips left or up past the window's half-way point (600, 396), so it stays on
    // screen.
    if (mX > 600)
      {
      zX = mX - 70;
      }
      else
      {
      zX = mX + 6;
      }
    if (mY > 396)
      {
      zY = mY - 38;
      }
      else
      {
      zY = mY + 8;
      }
    stroke(0, 0, 0);
    fill(255, 255, 255);
    rect(zX, zY, 64, 30);
    textAlign(LEFT);
    textSize(12);
    fill(0, 0, 0);
    text("X="+mX, zX+4, zY+14);
    text("Y="+mY, zX+4, zY+28);

    mXL = mX;
    mYL = mY;
    textSize(TxtSize);
    }
  }

public void drawRadarScrn()
  {
  background(img);
  drawSwpMsg();
  drawRadMsg();
  drawDPMsg();
  drawGunMsg();
  drawCOMMsg();
  drawRxMsg();
  drawTxMsg();
  drawLamps();
  }

public void drawRadMsg()
  {
  drawTxtCtrField(msgRad, 703, 663);
  }

public void drawRxMsg()
  {
  noStroke();
  fill(254, 254, 254);
  // Clears a 330-pixel strip above the baseline, since text is drawn over whatever was there.
  rect(370, 762 - TxtSize, 330, TxtSize + 3);
  drawTxtField(msgRx, 370, 762);
  }

public void drawShadowData()
  {
  fill(64, 64, 64);                  //Matches Shadow Color
  stroke(64, 64, 64);
  int zX, zY, zP;
  // Starting at the first point makes the first segment zero length, so no line comes from the
  // origin.
  zX = xV[1];
  zY = yV[1];
  for (zP = 1; zP <= Pnt; zP++)
    {
    ellipse(xV[zP], yV[zP], 10, 10);
    line(zX, zY, xV[zP], yV[zP]);
    zX = xV[zP];
    zY = yV[zP];
    }
  Pnt = 0;
  // Stroke is still the shadow grey, so the gun line is redrawn grey as well.
  if (GxyS)
    {
    strokeWeight(8);
    line(originX, originY, xG, yG);
    strokeWeight(1);
    GxyS = false;
    }
  }

public void drawSwpMsg()
  {
  drawTxtCtrField(msgSwp, 703, 615);
  }

public void drawTxMsg()
  {
  noStroke();
  fill(254, 254, 254);
  rect(790, 762 - TxtSize, 330, TxtSize + 3);
  drawTxtField(msgTx, 790, 762);
  }

public void drawTxtField(String zM, int zX, int zY)
  {
  fill(TR, TG, TB);
  textAlign(LEFT);
  text(zM, zX, zY);
  }

public void drawTxtCtrField(String zM, int zX, int zY)
  {
  noStroke();
  fill(254, 254, 254);
  // The white box is the text width plus 8 pixels each side, centred on zX.
  rect(zX-8-(textWidth(zM)/2), zY - TxtSize, textWidth(zM) + 16, TxtSize);
  fill(TR, TG, TB);
  textAlign(CENTER);
  text(zM, zX, zY);
  }

public void closeCOMPort() // Close the USB port if open
  {
  // Resets the mode lamp and stored points too, so a later connection starts clean.
  if (comFlag > 0)
    {
    usbPort.clear();
    usbPort.stop();
    comFlag = 0;
    msgCOM = "----";
    drawFlag = 1;
    msgRx = "";
    msgTx = "COM Port Closed";
    println(msgTx);
    ModeM = 0;
    Pnt = 0;
    }
  }

// Open the next serial port in the list
public void getCOMPort()
  {
  TR=255;
  TG = 0;
  TB = 0;

  if (comFlag > 0)
    {
    closeCOMPort();
    delay(100);
    }
  comListLength = Serial.list().length;

  if (comListLength > 0)
    {
    // comPnt is incremented before use: with three ports the attempts go 1, 2, 0, 1; with one port
    // it wraps straight to 0.
    comPnt++;
    if (comPnt >= comListLength)
      {
      comPnt = 0;
      }
    comName = (Serial.list()[comPnt]);
    println(comName);
    // On failure comFlag stays 0, so usbPortWrite sends nothing until a later attempt succeeds.
    try
      {
      usbPort = new Serial(this, comName, 115200);
      usbPort.bufferUntil('.');
      comFlag = 1;
      msgCOM = comName;
      msgTx = "USB Connected";
      println(msgTx);
      TR = 0;
      TG = 0;
      TB = 0;
      LastMillis = millis();
      Ping = 1;
      PingDel = 3000;
      ModeM = 0;
      Pnt = 0;
      }
    catch (Exception e)
      {
      comFlag = 0;
      msgCOM = "-Error-";
      }
    }
    else
    {
    comFlag = 0;
    msgCOM = "- NA -";
    }
  refreshFlag = 1;
  }

public void  radarClick()
  {
  // Distance from the origin decides whether the click lies on the 630 to 752 pixel ring.
  float zXL = abs(originX - mX - 1);
  float zYL = abs(originY- mY - 1);
  float zRL = sqrt(sq(zXL) + sq(zYL));

  if ((zRL <= 752) && (zRL >= 630))
    {
    if (runFlag > 0) //Is Sweep running
      {
      runFlag = 0;
      msgSwp = "OFF";
      drawSwpMsg();
      }
    // Angle from vertical; for a click at (149, 126), atan(449/450) is about 44.9 degrees, and on
    // the left side 90 - 44.9 truncates to 45, sending "RM45.".
    float zAng = atan(zXL / zYL);
    float zTheta = (180 * zAng / PI);
    if (mX <= originX - 1)
      {
      msgTx = "RM" + str(parseInt(90 -zTheta)) + ".";
      }
      else
      {
      msgTx = "RM" + str(parseInt(90 + zTheta)) + ".";
      }
    drawTxMsg();
    usbPortWrite(msgTx);
    }
  }

public void ResetForm()
  {
  DP = 1;
  msgDP = "1";

  runFlag = 0;
  msgSwp = "OFF";
  radFlag = 0;
  msgRad = "OFF";

  gunFlag = 0;
  msgGun = "OFF";

  drawFlag = 1;
  }

public void resetLink()
  {
  TR = 255;
  TG = 0;
  TB = 0;
  // A left click moves to the next port and resets the form only if it opened; any other button
  // just closes the port.
  if (mouseButton == LEFT)
    {
    getCOMPort();
    if (comFlag == 1)
      {
      ResetForm();
      }
    }
    else
    {
    closeCOMPort();
    delay(100);
    }
  Ping = 1;

  drawRadarScrn();
  drawFlag = 1;
  refreshFlag = 1;
  }
public void sendDPInc(int zInc)
  {
  // Example: DP 8 plus 1 gives 9, clamped back to 8, and "DP8." is sent.
  DP = DP + zInc;
  if (DP > 8)
    {
    DP = 8;
    }
    else if (DP < 1)
  {
  DP = 1;
  }
  msgTx = "DP" + str(DP) + ".";
  usbPortWrite(msgTx);
  drawTxMsg();
  msgDP = str(DP) + " ";
  drawDPMsg();
  drawFlag = 1;
  }

public void sendDPMinMax()
  {
  // Other buttons leave DP unchanged and resend it.
  if (mouseButton == LEFT)
    {
    DP = 8;
    } else if (mouseButton == RIGHT)
    {
    DP = 1;
    }
  msgTx = "DP" + str(DP) + ".";
  usbPortWrite(msgTx);
  drawTxMsg();
  msgDP = str(DP) + " ";
  drawDPMsg();
  drawFlag = 1;
  }

public void sendGunCntr()
  {
  msgTx = "GC.";
  usbPortWrite(msgTx);
  drawTxMsg();
  }

public void sendMode(int zMode)
  {
  // Each mode sets the sweep, radar and gun flags together; stored points are dropped and Once set
  // so the next plot starts fresh.
  ModeM = zMode;
  switch (zMode)
    {
    case 0:
      msgTx = "M0.";
      DP = 2;
      msgDP = "2";
      drawDPMsg();
      runFlag = 0;
      msgSwp = "OFF";
      radFlag = 0;
      msgRad = "OFF";
      gunFlag = 0;
      msgGun = "OFF";
      break;
    case 1:
      msgTx = "M1.";
      runFlag = 1;
      msgSwp = "ON";
      radFlag = 1;
      msgRad = "ON";
      gunFlag = 0;
      msgGun = "OFF";
      break;
    case 2:
      msgTx = "M2.";
      runFlag = 1;
      msgSwp = "ON";
      radFlag = 1;
      msgRad = "ON";
      gunFlag = 1;
      msgGun = "ON";
      break;
    }
  usbPortWrite(msgTx);
  drawTxMsg();
  Pnt = 0;
  Once = true;
  refreshFlag = 1;
  drawFlag = 1;
  }

public void sendRadCntr()
  {
  msgTx = "RC.";
  usbPortWrite(msgTx);
  drawTxMsg();
  runFlag = 0;
  msgSwp = "OFF";
  drawSwpMsg();
  }

public void sendRadarMode(int zM)
  {
  // Nothing is sent here: PingDel = 0 makes the next draw() send the new PingMode$ at once, and
  // Ping = 1 resumes pinging even after a "ZA." reply. Values other than 0 or 1 set Mode but keep
  // the old PingMode$.
  Mode = zM;
  if (zM == 0)
    {
    Ping = 1;
    Mode = 0;
    PingMode$ = "ZA0.";
    CR = 255;
    CG = 255;
    CB = 30;
    }
  if (zM == 1)
    {
    Ping = 1;
    Mode = 1;
    PingMode$ = "ZA1.";
    CR = 255;
    CG = 30;
    CB = 255;
    }
  DP = 2;
  msgDP = "2";

  Pnt = 0;
  Once = true;
  refreshFlag = 1;
  drawFlag = 1;
  PingDel = 0;
  }

public void toggleGunOnOff()
  {
  // The command ends in 0 to turn off and 1 to turn on, matching the new flag.
  if (gunFlag > 0)
    {
    msgTx = "GA0.";
    gunFlag = 0;
    msgGun = "OFF";
    } else
    {
    msgTx = "GA1.";
    gunFlag = 1;
    msgGun = " ON";
    }
  usbPortWrite(msgTx);
  drawTxMsg();
  drawGunMsg();
  }

public void toggleRadOnOff()
  {
  if (radFlag > 0)
    {
    msgTx = "U0.";
    radFlag = 0;
    msgRad = "OFF";
    } else
    {
    msgTx = "U1.";
    radFlag = 1;
    msgRad = " ON";
    }
  usbPortWrite(msgTx);
  drawTxMsg();
  drawRadMsg();
  }

public void toggleRadSweep()
  {
  if (runFlag > 0)
    {
    msgTx = "RS0.";
    runFlag = 0;
    msgSwp = "OFF";
    }
    else
    {
    msgTx = "RS1.";
    runFlag = 1;
    msgSwp = " ON";
    }
  usbPortWrite(msgTx);
  drawTxMsg();
  drawSwpMsg();
  // Drops stored points without repainting, so the current trace stays on screen until the next
  // refresh.
  Pnt = 0;
  }

public void usbPortWrite(String zmsg)
  {
  if (comFlag > 0)
    {
    usbPort.write(zmsg);
    }
  }

  /**
   * Click regions and the origin are fixed pixel coordinates that assume this 1200 by 792 window.
   */
  public void settings() { 	size(1200, 792); }


  /**
   * Any command-line arguments are appended after the sketch name and passed on to PApplet.main.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "Proc_Air_Defence_Tank" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
