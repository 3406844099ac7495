/*
 * Loads images, sounds and script text from one packed resource, using a name table and a parallel
 * offset/length table to cut each file out of it. Screens ask for images by group flag.
 * reloadImages drops the ids recorded in pendingReleases, then loadImageGroup records and loads
 * the new group through loadImageById, loadImage and readResource. Effect sounds and music are
 * loaded lazily into fields and played, paused or stopped through the Sound API. loadScript scans
 * a labelled text resource for one book and chapter and fills scriptHeader and scriptTexts.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameAssets
{
  /**
   * readResource reopens this pack on every lookup and skips to the recorded offset, so each load
   * reads from the start of the stream.
   */
  private final static String IMAGE_PACK = "/1.png";

  // 图像
  public Image      firstLogoImage       = null;                 // 游戏LOGO
  /**
   * Image ids 0 to 18 used by releaseImage and loadImageById map to these fields in one shared
   * order, for example 0 to firstLogoImage and 8 to mapImage.
   */
  public Image      secondLogoImage      = null;                 // 游戏LOGO
  public Image      thirdLogoImage       = null;                 // 游戏LOGO
  public Image      indexImage           = null;

  public Image      selectRoleImage      = null;

  public Image      mapImage             = null;                 // 地图
  public Image      map1Image            = null;
  public Image      roleImage            = null;                 // 人物
  public Image      magicImage           = null;
  public Image      npcImage             = null;                 // 人物
  public Image      fightImage           = null;
  public Image      gameImage            = null;
  public Image      blastImage           = null;
  public Image      rehpImage            = null;                 // 恢复生命
  public Image      arrowImage           = null;
  public Image      buttonImage          = null;
  public Image      cursorImage          = null;
  public Image      numLargeImage        = null;
  public Image      numSmallImage        = null;
  // resource names inside the pack, indexed like resourceRanges
  private static final String[] resourceNames=new String[]
                                          {
                                           "button.png","arrow.png",
                                           "map4.png","rehp.png",
                                           "npc2.png","blast.png",
                                           "index.png","fight.png",
                                           "magic03.png","role1.png",
                                           "logoSina.png","npc7.png",
                                           "magic00.png","map6.png",
                                           "map0.png","map5.png",
                                           "magic01.png","game.png",
                                           "map3.png","magic13.png",
                                           "npc8.png","npc0.png",
                                           "npc1.png","npc3.png",
                                           "npc4.png","npc5.png",
                                           "magic11.png","magic10.png",
                                           "map2.png","npc6.png",
                                           "map1.png","logoYd.png",
                                           "magic02.png","selectRole.png",
                                           "cursor.png","role0.png",
                                           "logoCo.png","numS.png",
                                           "numL.png","0.rt","1.rt",
                                           "2.rt","b.rt","w0.s","w1.s",
                                           "w2.s","w3.s","w4.s","w5.s",
                                           "w6.s","y0.s","y1.s","y2.s",
                                           "y3.s","y4.s","y5.s","y6.s",
                                           };
  // {offset, length} of each resource inside the pack
  private static final short[][] resourceRanges=new short[][]
                                          {
                                             {0,136},{136,106},{242,1065},
                                             {1307,238},{1545,459},{2004,174},
                                             {2178,1027},{3205,151},{3356,224},
                                             {3580,225},{3805,899},{4704,603},
                                             {5307,110},{5417,1086},{6503,939},
                                             {7442,1244},{8686,83},{8769,790},
                                             {9559,1108},{10667,247},{10914,322},
                                             {11236,610},{11846,498},{12344,635},
                                             {12979,451},{13430,308},{13738,205},
                                             {13943,155},{14098,1150},{15248,326},
                                             {15574,1325},{16899,632},{17531,198},
                                             {17729,447},{18176,145},{18321,234},
                                             {18698,466},{19164,127},{28023,137},
                                             {18555,17},{18572,40},{18612,43},
                                             {18655,43},{19291,870},{20161,638},
                                             {20799,954},{21753,978},{22731,526},
                                             {23257,242},{23499,316},{23815,624},
                                             {24439,470},{24909,624},{25533,966},
                                             {26499,966},{27465,242},{27707,316},
                                          };
  // 声音
  public Sound[]    effectSounds         = new Sound[3];
  /**
   * Filled from b.rt by loadMusic; pauseMusic keeps it, stopMusic clears it.
   */
  public Sound      bgmSound             = null;

  // 数值
  private long       lastEffectTime                        =0;
  /**
   * Ids of the group loaded last; it stays null after a flag with no group, and then the next
   * reload releases nothing.
   */
  public byte[]         pendingReleases                         = null;
  /**
   * After a successful loadScript, index 0 is the book id and index 1 is the number of text
   * entries, which sizes scriptTexts.
   */
  public int  []    scriptHeader           =null;
  public String[]    scriptTexts         =null;

  public GameAssets()
  {
    
  }

  /**
   * Unlike pauseEffectsAll, this clears each slot as well, so a later loadEffects loads it again.
   * A throw ends the loop and leaves the later slots as they were.
   */
  public final void stopEffects()
  {
    try
    {
      for (int i = 0; i < effectSounds.length; i++)
      {
        if (effectSounds[i] != null)
        {
          effectSounds[i].stop();
          effectSounds[i] = null;
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Clearing the field lets loadMusic load b.rt again later.
   */
  public final void stopMusic()
  {
    try
    {
      if (bgmSound != null)
      {
        bgmSound.stop();
        bgmSound = null;
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Turns an ASCII hex digit into its value: '0' to '9' (0x30 to 0x39) give 0 to 9, and lowercase
   * 'a' to 'f' give 10 to 15. For example, 'c' (0x63) minus 0x57 is 12.
   */
  private final static int  hexValue(int i) {
      return (i < 0x3a) ? (i - 0x30) : (i - 0x57);
  }
  /**
   * Ids and fields match loadImageById. An id outside 0 to 18 does nothing. Dropping the reference
   * lets the image be collected once nothing else holds it.
   */
  private void releaseImage(byte resourceId)
  {
    switch (resourceId)
    {
    case 0:
      firstLogoImage = null;
      break;
    case 1:
      secondLogoImage = null;
      break;
    case 2:
      thirdLogoImage = null;
      break;
    case 3:
      indexImage = null;
      break;
    case 4:
      selectRoleImage = null;
      break;
    case 5:
      arrowImage = null;
      break;
    case 6:
      buttonImage = null;
      break;
    case 7:
      cursorImage = null;
      break;
    case 8:
      mapImage = null;
      break;
    case 9:
      roleImage = null;
      break;
    case 10:
      npcImage = null;
      break;
    case 11:
      numLargeImage = null;
      break;
    case 12:
      numSmallImage = null;
      break;
    case 13:
      gameImage = null;
      break;
    case 14:
      blastImage = null;
      break;
    case 15:
      rehpImage = null;
      break;
    case 16:
      fightImage = null;
      break;
    case 17:
      magicImage = null;
      break;
    case 18:
      map1Image = null;
      break;
    }

  }
  /**
   * The previous group is released before the next one loads, so its images can be collected. An
   * id present in both groups is loaded again. role, stage and npc pick the images of
   * loadImageById.
   */
  public final void reloadImages(final byte flag, final byte role,
      final byte stage, final int npc)
  {
    // Both branches load the same group; the only difference is that a previous group is released
    // first.
    if (pendingReleases != null)
    {
      for (byte i = 0; i < pendingReleases.length; i++)
        releaseImage(pendingReleases[i]);
      
      pendingReleases = null;
      loadImageGroup(flag, role, stage, npc);
    }
    else
    {
      loadImageGroup(flag, role, stage, npc);
    }
    // Asks for a collection right after the swap, so the released images can be reclaimed before
    // the new group is used.
    System.gc();
  }

  /**
   * Maps a screen flag to the image ids it needs. For example, flag 16 gives button, cursor, map,
   * role and npc. Flags 8, 9 and 19, and any unlisted flag, give null, so nothing is loaded.
   */
  private static byte[] imageGroup(final byte flag)
  {
    switch (flag)
    {
    case 23:
      return new byte[] { 2 };
    case 22:
      return new byte[] { 1 };
    case 21:
      return new byte[] { 0 };
    case 18:
      return new byte[] { 4,6 };

      // Arrow
    case 5:
      return new byte[] { 5, 6 };
    case 17:
      return new byte[] { 6, 18 };
    case 16:
      return new byte[] { 6, 7, 8, 9, 10 };
    case 3:
      // Uses the map, role, both number fonts, game, blast, rehp and fight images.
      return new byte[] { 8, 9, 11, 12, 13, 14, 15, 16 };
    case 2:
    case 6:
    case 7:
    case 10:
    case 11:
    case 12:
      return new byte[] { 6 };
    case 1:
      return new byte[] { 3 };
    case 15:
      return new byte[] { 6, 11 };
    case 9:
    case 8:
    case 19:
      return null;
    }

    return null;
  }

  // reads hex digits (each followed by one byte) up to '>'
  private int  readNumber(ByteArrayInputStream input) {
      // Each byte is turned into its digit value and appended as decimal text, then one byte is
      // skipped. So '1','2','>' gives "12" and 12, and 'a' appends "10". At most 10 digits are
      // read. An empty buffer makes parseInt throw NumberFormatException, which is outside the
      // try.
      StringBuffer buffer=new StringBuffer();
      try {        
          for (byte i = 0; i < 10; i++) {
              int value=input.read();
              if(value=='>'){
                  input.skip(1);
                  break;
              }               
              buffer.append(hexValue(value));
              input.skip(1);
          }
      } catch (Exception e) {
          e.printStackTrace();
      }     
      String digits=buffer.toString();
      return Integer.parseInt(digits);
  }
  
  /**
   * Loads 0.rt, 1.rt and 2.rt into slots 0 to 2, and only into empty slots. Repeated calls keep
   * the loaded sounds, and a slot whose load failed is tried again.
   */
  public final void loadEffects()
  {
    for (int i = 0; i < effectSounds.length; i++)
    {
      if (effectSounds[i] == null)
      {
        effectSounds[i] = loadSound(i+".rt");
      }
    }
  }

  public final void loadMusic()
  {
    if (bgmSound == null)
    {
      bgmSound = loadSound("b.rt");
    }
  }

  /**
   * Returns null when the name is not in the pack table or when decoding throws IOException.
   */
  public final Image loadImage(final String fileName)
  {
    Image image = null;
    try
    {
      byte[] buffer;
      if ((buffer = readResource(fileName)) == null)
        return null;
      image = Image.createImage(buffer, 0,buffer.length);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      System.out.println(fileName + " loading error!!");
    }
    return image;
  }
  /**
   * The group is recorded before loading, so the next reloadImages releases it even if some of its
   * loads returned null.
   */
  private void loadImageGroup(final byte flag, final byte role,
      final byte stage, final int npc)
  {
    pendingReleases = imageGroup(flag);
    if (pendingReleases == null)
      return;
    for (byte i = 0; i < pendingReleases.length; i++)
    {
      loadImageById(pendingReleases[i], role, stage, npc);
    }
  }
  /**
   * Finds the first exact name match. For example, "arrow.png" is index 1 with range {136,106}, so
   * it skips 136 bytes and reads 106. Unknown names return null. readFully throws EOFException if
   * the pack ends early.
   */
  private byte[] readResource(final String fileName)
      throws IOException{
      for(int i=0;i<resourceNames.length;i++){
          if(resourceNames[i].equals(fileName)){
             InputStream res=this.getClass().getResourceAsStream(IMAGE_PACK);
             DataInputStream dis=new DataInputStream(res);
             dis.skipBytes(resourceRanges[i][0]);
             byte[] buf=new byte[resourceRanges[i][1]];
             dis.readFully(buf);
             dis.close();
             return buf;
          }
      }
      return null;
  }
  /**
   * role, stage and npc are used only by ids 8, 9, 10 and 17, where they choose the file name.
   */
  private void loadImageById(final int resourceId, final byte role,
      final byte stage, int npc)
  {
    switch (resourceId)
    {
    case 0:
      firstLogoImage = loadImage("logoYd.png");
      break;
    case 1:
      secondLogoImage = loadImage("logoSina.png");
      break;
    case 2:
      thirdLogoImage = loadImage("logoCo.png");
      break;
    case 3:
      indexImage = loadImage("index.png");
      break;
    case 4:
      selectRoleImage = loadImage("selectRole.png");
      break;
    case 5:
      arrowImage = loadImage("arrow.png");
      break;
    case 6:
      buttonImage = loadImage("button.png");
      break;
    case 7:
      cursorImage = loadImage("cursor.png");
      break;
    case 8:
      // Row 0 uses stage as the map number, while row 1 moves map4 to the front: role 1 with
      // stage 0 loads map4.png. role must be 0 or 1 and stage 0 to 6.
      final byte[][] map = new byte[][] { { 0, 1, 2, 3, 4, 5, 6 },
          { 4, 0, 1, 2, 3, 5, 6 } };
      mapImage = loadImage("map" + map[role][stage] + ".png");
      break;
    case 9:
      // role 0 loads role0.png and role 1 loads role1.png.
      roleImage = loadImage("role" + role + ".png");
      break;
    case 10:
      npcImage = loadImage("npc" + npc + ".png");
      break;
    case 11:
      numLargeImage = loadImage("numL.png");
      break;
    case 12:
      numSmallImage = loadImage("numS.png");
      break;
    case 13:
      gameImage = loadImage("game.png");
      break;
    case 14:
      blastImage = loadImage("blast.png");
      break;
    case 15:
      rehpImage = loadImage("rehp.png");
      break;
    case 16:
      fightImage = loadImage("fight.png");
      break;
    case 17:
      // The pack has no magic12.png, so role 1 with npc 2 uses magic10.png. Otherwise the name is
      // role then npc, for example role 0 and npc 3 give magic03.png.
      if (role == 1 && npc == 2)
        npc = 0;
      magicImage = loadImage("magic" + String.valueOf(role)
          + String.valueOf(npc) + ".png");
      break;
    case 18:
      map1Image = loadImage("map1.png");
      break;
    }
  }

  /**
   * Stops playback but keeps the Sound, so restartMusic can play it again.
   */
  public final void pauseMusic()
  {
    if (bgmSound == null)
      return;
    try{
        bgmSound.stop();
    }catch (Throwable e){
        e.printStackTrace();
    }
  }

  public final void restartMusic()
  {
    if (bgmSound == null)
      return;
    try
    {
      bgmSound.stop();
      // In the Nokia Sound API, a loop count of 0 repeats without end; the stop first makes the
      // track start over.
      bgmSound.play(0);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
  /**
   * i must be 0 to 2. A call within 200 ms of the last start is dropped: with a start at 1000 ms,
   * a call at 1150 is ignored and a call at 1200 plays. Other effects are stopped first, so only
   * one plays. The time is updated only after play returns.
   */
  public final void playEffect(final short i)
  {
      if(effectSounds[i]==null){
          return;
      }
      
      long now=System.currentTimeMillis();
      if(now-lastEffectTime<200){
          return;
      }  
      try
      {
        pauseEffectsAll();
        effectSounds[i].play(1);
        lastEffectTime = System.currentTimeMillis();
      }
      catch (Throwable e)
      {
          e.printStackTrace();
      }
  }
  /**
   * Returns null when the name is unknown or the Sound constructor throws, and loadEffects or
   * loadMusic then try again on a later call.
   */
  private Sound loadSound(final String fileName)
  {
    Sound snd=null;
    try
    {
        byte[] buffer=readResource(fileName);
        snd = new Sound(buffer,1);
    }
    catch (Throwable e)
    {
    	e.printStackTrace();
    }
    return snd;
  }
  public final void loadScript(final String fileName,final int bookID,final int chapterID){
      // A new header array is allocated on each call. A failed read leaves it partly filled, and
      // scriptTexts may keep the values of an earlier call.
      scriptHeader=new int[14];
      int entry=0;
      // Labels are '&', '$', '@' and '#', indexed by chapterID, so chapterID must be 0 to 3.
      final int[] labels=new int[]{0x26,0x24,0x40,0x23};
      try{
          byte[] buffer=readResource(fileName);
          ByteArrayInputStream input=new ByteArrayInputStream(buffer);
          input.skip(2);
          int byteValue;
          while((byteValue=input.read())!=-1) {
              if(byteValue==0x26||byteValue==0x24||byteValue==0x40||byteValue==0x23){
                  //check label is the target
                  if(byteValue!=labels[chapterID]){
                      // Both skip paths land 31 bytes past the label. There, a length number
                      // ending in '>' tells readNumber how many payload bytes to jump over.
                      input.skip(31);          //skip text section
                      int skipLen=readNumber(input);
                      input.skip(skipLen);      //skip payload
                      continue;
                  }
                  input.skip(1);
                  int curBookID=input.read();
                  if(hexValue(curBookID)!=bookID){
                      // For the '#' label, a book mismatch stops the search: scriptHeader becomes
                      // null and scriptTexts is left unchanged.
                      if(labels[chapterID]==0x23){
                          scriptHeader=null;
                          return;
                      }else{
                          input.skip(29);
                          int skipLen=readNumber(input);
                          input.skip(skipLen);
                          continue;
                      }
                  }
                  input.skip(1);
                  scriptHeader[0]=bookID;
                  // Indexes 1 to 13 come from hex digits, each followed by one skipped byte. If no
                  // section matched, the scan has reached the end, the header stays all zero and
                  // scriptTexts becomes an empty array.
                  for(int i=1;i<scriptHeader.length;i++){
                      scriptHeader[i]=hexValue(input.read());
                      input.skip(1);
                  }
                  break;
              }
          }
          input.skip(6);                  
          //read text entries
          ByteArrayOutputStream entryBytes=new ByteArrayOutputStream();
          scriptTexts=new String[scriptHeader[1]];
          while(true){
              int value=input.read();
              if(value==-1){
                  break;
              }
              // The first separator only starts collecting after one skipped byte. After that, a
              // separator followed by a zero byte ends an entry, while one followed by a nonzero
              // byte is kept as text. Other bytes are collected only after the first separator.
              if(value==0x26||value==0x24||value==0x40||value==0x3e){
                  if(entry==0){
                  input.skip(1);
                  entry++;
                  continue;
                  }
                  int value2=input.read();
                  if(value2!=0){
                      entryBytes.write(value) ;
                      entryBytes.write(value2);
                      continue;
                  }
              }else{
                  if(entry!=0){
                      entryBytes.write(value) ;
                  }
                  continue;
              }
              // little-endian UTF-16 characters
              byte[] bytes=entryBytes.toByteArray();
              StringBuffer text=new StringBuffer();
              for(int i=0;i<bytes.length;){
                 final int charLow=bytes[i++]&0x00ff;
                 final int charHigh=(bytes[i++]<<8)&0xff00;
                 char c=(char)(charLow|charHigh);
                 text.append(c);
              }
              // entry counts from 1 here: the first entry fills scriptTexts[0], and reading stops
              // after scriptHeader[1] entries.
              scriptTexts[entry-1]=text.toString();
              entryBytes.reset();
              if(entry==scriptTexts.length){
                  break;
              }else{
                  entry++;
                  continue;
              }
          }
      }catch(IOException ie){
          ie.printStackTrace();
      }
  }
  /**
   * Stops every loaded effect but keeps the Sound objects, so playEffect can play them again
   * without reloading.
   */
  private void pauseEffectsAll()
  {
    try
    {
      for (int i = 0; i < effectSounds.length; i++)
      {
        if (effectSounds[i] != null){       
        	effectSounds[i].stop();
    	}
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
}
