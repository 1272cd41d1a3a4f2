/*
 * Holds one fighter's animation state and also serves as the splash screen that runs before the
 * game starts. The splash path goes through the MIDlet constructor, then start2 and run. When the
 * splash ends, run raises the static startFlag, which unlocks now(), openResource and
 * currentDisplayable. loadData then reads the settings into the static actionNames and actionFlags
 * tables, which createScene needs because bindFrames matches action names to sprite groups and
 * slots. Each fighter keeps a currentFrame pair. Action methods switch that pair through setFrame,
 * pose predicates compare it by reference, and update, the hit tests and the paint methods use it
 * to find the active sprite.
 */
package albezo;

import albezo.data.Record;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Fighters use side 2 for the "A" frame set and side 3 for the "B" set; any other side value makes
 * most action methods leave the pose unchanged.
 */
public final class FightCanvas extends Canvas implements Scene, Runnable {
   /**
    * Absolute resource path read by loadData; it is resolved through the String class, so the
    * leading slash matters.
    */
   public static String settingPath = "/actSetting.bin";
   /**
    * One Record per area listed after the action tables in the settings file, filled by loadData.
    */
   public static Record[] areas;
   /**
    * Indexed [kind][group][slot]: group is a sprite index into sprites and slot is an animation
    * number within it; bindFrames matches these names to poses.
    */
   public static String[][][] actionNames;
   /**
    * Parallel to actionNames; true binds the slot to the side-2 "A" field, false to the side-3 "B"
    * field.
    */
   public static boolean[][][] actionFlags;
   /**
    * Template sprite picked per kind by loadEffects; createEffect copies it for each new effect.
    */
   private Part effectSprites;
   /**
    * The three spark sprites are static and shared by every fighter; the first constructor creates
    * them, each set to animation 0, 1 or 2.
    */
   private static Part sparkSprite0;
   private static Part sparkSprite1;
   private static Part sparkSprite2;
   /**
    * Loaded once by the first constructor and drawn under each fighter by paintWorld.
    */
   private static Image shadowImage;
   /**
    * Top-left corner of the shadow, recomputed by every update call.
    */
   private int shadowX;
   private int shadowY;
   /**
    * Each row pairs a .tes path with a .png path; the constructor uses only column 0 and takes the
    * images from ImageLoader, one sprite group per row.
    */
   private static String[][] wukongTable = new String[][]{{"/wukong01.tes", "/wukong01.png"}, {"/wukong02.tes", "/wukong02.png"},
         {"/wukong03.tes", "/wukong03.png"}, {"/wukong04.tes", "/wukong04.png"}};
   private static String[][] wufanTable = new String[][]{{"/wufan01.tes", "/wufan01.png"}, {"/wufan02.tes", "/wufan02.png"},
         {"/wufan03.tes", "/wufan03.png"}, {"/wufan04.tes", "/wufan04.png"}};
   private static String[][] fulisaTable = new String[][]{{"/fulisa01.tes", "/fulisa01.png"}, {"/fulisa02.tes", "/fulisa02.png"},
         {"/fulisa03.tes", "/fulisa03.png"}, {"/fulisa04.tes", "/fulisa04.png"}};
   private static String[][] geluoTable = new String[][]{{"/geluo01.tes", "/geluo01.png"}, {"/geluo02.tes", "/geluo02.png"},
         {"/geluo03.tes", "/geluo03.png"}, {"/geluo04.tes", "/geluo04.png"}};
   /**
    * Indexed by kind: frame numbers of the current sprite during which setStance skips its dash
    * move; for kind 0, frames 0 and 4 block the move.
    */
   private static int[][] idleIndices = new int[][]{{0, 4}, {0}, {0}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}};
   public int walkSpeed = 12;
   private int walkStep;
   /**
    * Horizontal distance passed to moveBy by setStance when it is allowed to move.
    */
   public int dashSpeed = 15;
   public int jumpSpeed = 40;
   private int runStep;
   /**
    * Character index 0 to 3, set after construction; it picks rows in actionNames, idleIndices,
    * getFrameIndex and the effect sprite.
    */
   public int kind;
   public int side = 3;
   /**
    * Each of these pairs is {group, slot}, set by bindFrames, and stays null when the settings
    * have no matching name. The pose checks compare the pairs by identity, so currentFrame must
    * hold the same array object.
    */
   private int[] heavyA;
   private int[] heavyB;
   private int[] guardLeftA;
   private int[] guardLeftB;
   private int[] blockA;
   private int[] blockB;
   private int[] dodgeA;
   private int[] dodgeB;
   private int[] kickA;
   private int[] kickB;
   private int[] rollA;
   private int[] rollB;
   private int[] healA;
   private int[] healB;
   private int[] specialA;
   private int[] specialB;
   private int[] stepA;
   private int[] stepB;
   private int[] spinA;
   private int[] spinB;
   private int[] hitA;
   private int[] hitB;
   private int[] flyA;
   private int[] flyB;
   private int[] attackA;
   private int[] attackB;
   private int[] attackC;
   private int[] attackD;
   private int[] attackE;
   private int[] attackF;
   private int[] throwA;
   private int[] throwB;
   private int[] guardA;
   private int[] guardB;
   private int[] escapeA;
   private int[] escapeB;
   private int[] recoverA;
   private int[] recoverB;
   private int[] finisherA;
   private int[] finisherB;
   public int[] crouchA;
   public int[] crouchB;
   public int[] standA;
   public int[] standB;
   public int[] jabA;
   public int[] jabB;
   public int[] fallA;
   public int[] fallB;
   /**
    * Null until the first setFrame, stand or finishRound call; name() and the pose predicates read
    * it.
    */
   public int[] currentFrame;
   /**
    * Horizontal screen position added to every box x; distance is the vertical counterpart, added
    * to box y.
    */
   public int offsetX;
   public int distance;
   /**
    * Supplies groundY, scrolling, margins and the opponent through getOther, all used by update
    * and moveBy.
    */
   public MapScene stage;
   private Part[] sprites;
   private int spriteIndex;
   /**
    * Temporary effect sprites made by createEffect; update advances them, paintEffects draws them
    * and reset empties them.
    */
   public Vector effects;
   /**
    * Pending spark positions as {x, y} arrays; hit tests add them and paintSparks draws and
    * empties them each paint.
    */
   private Vector sparkQueue0;
   private Vector sparkQueue1;
   private Vector sparkQueue2;
   public Part target;
   /**
    * When false, paintEffects and paintSparks draw nothing and leave the spark queues untouched.
    */
   public boolean active = true;
   public int cameraY;
   public int wins = 0;
   /**
    * Charge meter from 0 to 5. While fighting it gains one point per 100 * tickDelay ms. spin,
    * heal, uppercut and special spend 1, 2, 3 and 5 points.
    */
   public int combo = 0;
   /**
    * Set to combo * comboScale just before a spend, then drained by 2 per update until it falls to
    * 12 * combo or below.
    */
   public int comboDecay = 0;
   public static int comboScale = 8;
   /**
    * Toggled every flipInterval ms while combo sits at 5.
    */
   public boolean flip;
   /**
    * Health at construction and after reset.
    */
   public static int maxPower = 315;
   public int health;
   /**
    * Holds the health value from before the last hit, then drains 10 per update. Example: at
    * health 315, damage 50 sets rage 315 and health 265. Updates then give 305, 295, 285, 275,
    * then 265, which is not above health, so rage resets to 0.
    */
   public int rage;
   /**
    * Time of the last combo gain or spend; 0 means the charge timer has not started yet.
    */
   private long lastTick;
   /**
    * When false, damage is ignored and the combo does not charge.
    */
   public boolean fighting;
   // Held by the other fighter during a grab
   public boolean locked;
   private long lastFlip;
   /**
    * Multiplied by 100 in update, so 20 gives one combo point every 2000 ms.
    */
   private int tickDelay = 20;
   private long flipInterval = 80L;
   private long lastUpdate;
   /**
    * Last horizontal step moveBy applied directly or got back from scrollBy.
    */
   private int moveDelta;

   /**
    * Builds one Part per table row from that row's .tes path and the matching image, so images
    * must be at least as long as tables. The shared sparks and shadow are created only while null,
    * so later fighters reuse them.
    */
   private FightCanvas(String[][] tables, Image[] images) {
      this.health = maxPower;
      this.rage = 0;
      this.sprites = new Part[tables.length];

      for(int index = 0; index < tables.length; ++index) {
         this.sprites[index] = new Part(tables[index][0], images[index]);
      }

      if(sparkSprite0 == null) {
         sparkSprite0 = new Part("/spark.tes", "/spark.png");
         sparkSprite0.setAnim(0);
      }

      if(sparkSprite1 == null) {
         sparkSprite1 = new Part("/spark.tes", "/spark.png");
         sparkSprite1.setAnim(1);
      }

      if(sparkSprite2 == null) {
         sparkSprite2 = new Part("/spark.tes", "/spark.png");
         sparkSprite2.setAnim(2);
      }

      // When shadow creation fails, the stack trace is printed and shadowImage stays null, so the
      // next constructor tries again.
      if(shadowImage == null) {
         try {
            shadowImage = Image.createImage("/shadow.png");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Each fighter gets its own queues and effect list even though the spark sprites are shared.
      this.sparkQueue0 = new Vector();
      this.sparkQueue1 = new Vector();
      this.sparkQueue2 = new Vector();
      this.effects = new Vector();
   }

   /**
    * The copy is marked temporary and owned by this fighter, so hitsAttack can queue its spark
    * into the owner's queue. effectSprites is set by loadEffects only for kinds 0 to 3.
    */
   public final Part createEffect() {
      Part effect = new Part(this.effectSprites);
      effect.temporary = true;
      effect.owner = this;
      this.effects.addElement(effect);
      return effect;
   }

   /**
    * An unknown kind falls back to the first table and frame set but still stores the given kind.
    * bindFrames and loadEffects therefore index by that kind, and loadData must have filled
    * actionNames before this call. The kind must be assigned before bindFrames, because bindFrames
    * reads this.kind.
    */
   public static FightCanvas createScene(int kind, boolean alternate) {
      FightCanvas scene = null;
      switch(kind) {
      case 0:
         scene = new FightCanvas(wukongTable, ImageLoader.loadFrames(0, true));
         break;
      case 1:
         scene = new FightCanvas(wufanTable, ImageLoader.loadFrames(1, true));
         break;
      case 2:
         scene = new FightCanvas(fulisaTable, ImageLoader.loadFrames(2, true));
         break;
      case 3:
         scene = new FightCanvas(geluoTable, ImageLoader.loadFrames(3, true));
         break;
      default:
         scene = new FightCanvas(wukongTable, ImageLoader.loadFrames(0, true));
      }

      scene.kind = kind;
      scene.bindFrames();
      loadEffects(scene);
      return scene;
   }

   /**
    * Same construction as createScene, except that ImageLoader.loadFrames is asked for the false
    * variant of the frames.
    */
   public static FightCanvas createSceneDefault(int kind) {
      FightCanvas scene = null;
      switch(kind) {
      case 0:
         scene = new FightCanvas(wukongTable, ImageLoader.loadFrames(0, false));
         break;
      case 1:
         scene = new FightCanvas(wufanTable, ImageLoader.loadFrames(1, false));
         break;
      case 2:
         scene = new FightCanvas(fulisaTable, ImageLoader.loadFrames(2, false));
         break;
      case 3:
         scene = new FightCanvas(geluoTable, ImageLoader.loadFrames(3, false));
         break;
      default:
         scene = new FightCanvas(wukongTable, ImageLoader.loadFrames(0, false));
      }

      scene.kind = kind;
      scene.bindFrames();
      loadEffects(scene);
      return scene;
   }

   /**
    * Kinds outside 0 to 3 leave effectSprites unset.
    */
   private static void loadEffects(FightCanvas scene) {
      switch(scene.kind) {
      case 0:
         scene.effectSprites = new Part("/effects.tes", "/effects.png");
         break;
      case 1:
         scene.effectSprites = new Part("/wufaneff.tes", "/wufaneff.png");
         break;
      case 2:
         scene.effectSprites = new Part("/frieff.tes", "/frieff.png");
         break;
      case 3:
         scene.effectSprites = new Part("/geroeff.tes", "/geroeff.png");
      }

   }

   // Maps the action codes read from the settings file to sprite/animation pairs.
   private void bindFrames() {
      // The group index doubles as the sprite index, so actionNames[kind] must not list more
      // groups than this fighter has sprites. When a name and flag appear twice, the later slot
      // overwrites the earlier pair.
      for(int group = 0; group < actionNames[this.kind].length; ++group) {
         String[] names = actionNames[this.kind][group];
         boolean[] flags = actionFlags[this.kind][group];

         for(int slot = 0; slot < names.length; ++slot) {
            if("XX01".equals(names[slot])) {
               if(flags[slot]) {
                  this.hitA = new int[]{group, slot};
               } else {
                  this.hitB = new int[]{group, slot};
               }
            } else if("XX02".equals(names[slot])) {
               if(flags[slot]) {
                  this.healA = new int[]{group, slot};
                  // Besides binding the pair, some actions give their animation slot a fixed
                  // duration on that sprite: 30 here, 20 for XX14, 40 for XX28 and 100 for XX26.
                  this.sprites[group].setDuration(slot, 30);
               } else {
                  this.healB = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 30);
               }
            } else if("XX04".equals(names[slot])) {
               if(flags[slot]) {
                  this.specialA = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 30);
               } else {
                  this.specialB = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 30);
               }
            } else if("XX05".equals(names[slot])) {
               if(flags[slot]) {
                  this.rollA = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 30);
               } else {
                  this.rollB = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 30);
               }
            } else if("XX07".equals(names[slot])) {
               if(flags[slot]) {
                  this.spinA = new int[]{group, slot};
               } else {
                  this.spinB = new int[]{group, slot};
               }
            } else if("XX09".equals(names[slot])) {
               // XX09 and XX15 are matched but bind no field.
               if(flags[slot]) {
               }
            } else if("XX11".equals(names[slot])) {
               if(flags[slot]) {
                  this.jabA = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 30);
               } else {
                  this.jabB = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 30);
               }
            } else if("XX12".equals(names[slot])) {
               if(flags[slot]) {
                  this.stepA = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 30);
               } else {
                  this.stepB = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 30);
               }
            } else if("XX13".equals(names[slot])) {
               if(flags[slot]) {
                  this.kickA = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 30);
               } else {
                  this.kickB = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 30);
               }
            } else if("XX14".equals(names[slot])) {
               if(flags[slot]) {
                  this.blockA = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 20);
               } else {
                  this.blockB = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 20);
               }
            } else if("XX15".equals(names[slot])) {
               if(flags[slot]) {
               }
            } else if("XX16".equals(names[slot])) {
               if(flags[slot]) {
                  this.guardLeftA = new int[]{group, slot};
               } else {
                  this.guardLeftB = new int[]{group, slot};
               }
            } else if("XX17".equals(names[slot])) {
               if(flags[slot]) {
                  this.crouchA = new int[]{group, slot};
               } else {
                  this.crouchB = new int[]{group, slot};
               }
            } else if("XX18".equals(names[slot])) {
               if(flags[slot]) {
                  this.attackA = new int[]{group, slot};
               } else {
                  this.attackB = new int[]{group, slot};
               }
            } else if("XX19".equals(names[slot])) {
               if(flags[slot]) {
                  this.attackC = new int[]{group, slot};
               } else {
                  this.attackD = new int[]{group, slot};
               }
            } else if("XX20".equals(names[slot])) {
               if(flags[slot]) {
                  this.attackE = new int[]{group, slot};
               } else {
                  this.attackF = new int[]{group, slot};
               }
            } else if("XX21".equals(names[slot])) {
               if(flags[slot]) {
                  this.standA = new int[]{group, slot};
               } else {
                  this.standB = new int[]{group, slot};
               }
            } else if("XX22".equals(names[slot])) {
               if(flags[slot]) {
                  this.fallA = new int[]{group, slot};
               } else {
                  this.fallB = new int[]{group, slot};
               }
            } else if("XX23".equals(names[slot])) {
               if(flags[slot]) {
                  this.flyA = new int[]{group, slot};
               } else {
                  this.flyB = new int[]{group, slot};
               }
            } else if("XX24".equals(names[slot])) {
               if(flags[slot]) {
                  this.throwA = new int[]{group, slot};
               } else {
                  this.throwB = new int[]{group, slot};
               }
            } else if("XX25".equals(names[slot])) {
               if(flags[slot]) {
                  this.escapeA = new int[]{group, slot};
               } else {
                  this.escapeB = new int[]{group, slot};
               }
            } else if("XX26".equals(names[slot])) {
               if(flags[slot]) {
                  this.heavyA = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 100);
               } else {
                  this.heavyB = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 100);
               }
            } else if("XX27".equals(names[slot])) {
               if(flags[slot]) {
                  this.dodgeA = new int[]{group, slot};
               } else {
                  this.dodgeB = new int[]{group, slot};
               }
            } else if("XX28".equals(names[slot])) {
               if(flags[slot]) {
                  this.guardA = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 40);
               } else {
                  this.guardB = new int[]{group, slot};
                  this.sprites[group].setDuration(slot, 40);
               }
            } else if("XX29".equals(names[slot])) {
               if(flags[slot]) {
                  this.recoverA = new int[]{group, slot};
               } else {
                  this.recoverB = new int[]{group, slot};
               }
            } else if("XX32".equals(names[slot])) {
               if(flags[slot]) {
                  this.finisherA = new int[]{group, slot};
               } else {
                  this.finisherB = new int[]{group, slot};
               }
            }
         }
      }

   }

   /**
    * Looks up the settings name of the current action; currentFrame must already be set.
    */
   public final String name() {
      return actionNames[this.kind][this.currentFrame[0]][this.currentFrame[1]];
   }

   /**
    * Fixed pairs for eight action names per kind 0 to 3; any other name or kind returns null.
    * hitsFrame uses only element 0, as a frame-table column. Example: kind 2 and "XX12" return {0,
    * 8}, so the column is 0.
    */
   public static int[] getFrameIndex(int kind, String name) {
      if(kind == 0) {
         if(name.equals("XX01")) {
            return new int[]{6, 8};
         }

         if(name.equals("XX02")) {
            return new int[]{6, 8};
         }

         if(name.equals("XX04")) {
            return new int[]{12, 12};
         }

         if(name.equals("XX05")) {
            return new int[]{1, 14};
         }

         if(name.equals("XX07")) {
            return new int[]{2, 2};
         }

         if(name.equals("XX11")) {
            return new int[]{1, 3};
         }

         if(name.equals("XX12")) {
            return new int[]{0, 8};
         }

         if(name.equals("XX13")) {
            return new int[]{2, 3};
         }
      } else if(kind == 1) {
         if(name.equals("XX01")) {
            return new int[]{5, 9};
         }

         if(name.equals("XX02")) {
            return new int[]{2, 5};
         }

         if(name.equals("XX04")) {
            return new int[]{7, 7};
         }

         if(name.equals("XX05")) {
            return new int[]{1, 12};
         }

         if(name.equals("XX07")) {
            return new int[]{3, 3};
         }

         if(name.equals("XX11")) {
            return new int[]{2, 4};
         }

         if(name.equals("XX12")) {
            return new int[]{0, 8};
         }

         if(name.equals("XX13")) {
            return new int[]{2, 3};
         }
      } else if(kind == 2) {
         if(name.equals("XX01")) {
            return new int[]{5, 5};
         }

         if(name.equals("XX02")) {
            return new int[]{4, 4};
         }

         if(name.equals("XX04")) {
            return new int[]{1, 14};
         }

         if(name.equals("XX05")) {
            return new int[]{2, 19};
         }

         if(name.equals("XX07")) {
            return new int[]{2, 6};
         }

         if(name.equals("XX11")) {
            return new int[]{2, 8};
         }

         if(name.equals("XX12")) {
            return new int[]{0, 8};
         }

         if(name.equals("XX13")) {
            return new int[]{3, 11};
         }
      } else if(kind == 3) {
         if(name.equals("XX01")) {
            return new int[]{6, 6};
         }

         if(name.equals("XX02")) {
            return new int[]{0, 11};
         }

         if(name.equals("XX04")) {
            return new int[]{7, 7};
         }

         if(name.equals("XX05")) {
            return new int[]{2, 15};
         }

         if(name.equals("XX07")) {
            return new int[]{1, 1};
         }

         if(name.equals("XX11")) {
            return new int[]{2, 4};
         }

         if(name.equals("XX12")) {
            return new int[]{0, 11};
         }

         if(name.equals("XX13")) {
            return new int[]{2, 2};
         }
      }

      return null;
   }

   /**
    * Reads, in order: the kind count; for each kind, the group count; for each group, an ignored
    * int and the action count; for each action, an ignored int, a UTF name and a boolean flag. The
    * area section follows. openResource returns null until startFlag is raised, so calling this
    * earlier makes the first readInt throw; the exception is printed and the tables stay unset.
    */
   public static void loadData() {
      DataInputStream stream = null;

      try {
         int kindCount = (stream = new DataInputStream(openResource(settingPath.getClass(), settingPath))).readInt();
         actionNames = new String[kindCount][][];
         actionFlags = new boolean[kindCount][][];

         for(int kindIndex = 0; kindIndex < kindCount; ++kindIndex) {
            int groupCount = stream.readInt();
            String[][] groupNames = new String[groupCount][];
            boolean[][] groupFlags = new boolean[groupCount][];

            for(int group = 0; group < groupCount; ++group) {
               stream.readInt();
               int actionCount = stream.readInt();
               String[] names = new String[actionCount];
               boolean[] flags = new boolean[actionCount];

               for(int action = 0; action < actionCount; ++action) {
                  stream.readInt();
                  String name = stream.readUTF();
                  boolean flag = stream.readBoolean();
                  names[action] = name;
                  flags[action] = flag;
               }

               groupNames[group] = names;
               groupFlags[group] = flags;
            }

            actionNames[kindIndex] = groupNames;
            actionFlags[kindIndex] = groupFlags;
         }

         int areaCount = stream.readInt();
         // The value stored in Record.nextId here scales both ids of every area that follows.
         Record.nextId = stream.readInt();
         areas = new Record[areaCount];

         for(int areaIndex = 0; areaIndex < areaCount; ++areaIndex) {
            Record area = new Record();
            area.name = stream.readUTF();
            // Example: nextId 2 and a stored 3 give majorId 6.
            area.majorId = stream.readInt() * Record.nextId;
            area.minorId = stream.readInt() * Record.nextId;
            int labelCount = stream.readInt();
            area.labels = new String[labelCount];
            area.values = new int[labelCount];
            area.indexes = new int[labelCount];

            for(int label = 0; label < labelCount; ++label) {
               area.labels[label] = stream.readUTF();
               area.values[label] = stream.readInt();
               // count and flags both add up every label value on top of whatever Record starts
               // them at, and indexes copies each value. Example: values 4 and 6 raise count by
               // 10.
               area.count += area.values[label];
               area.flags += area.values[label];
               area.indexes[label] = area.values[label];
            }

            areas[areaIndex] = area;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }

   }

   /**
    * Because the spark sprites are static, each fighter's update call advances them again.
    */
   public final void update() {
      for(int index = 0; index < this.effects.size(); ++index) {
         ((Part)this.effects.elementAt(index)).update();
      }

      if(sparkSprite0 != null) {
         sparkSprite0.update();
      }

      if(sparkSprite1 != null) {
         sparkSprite1.update();
      }

      if(sparkSprite2 != null) {
         sparkSprite2.update();
      }

      // The screen is 176 pixels wide. If the body sticks out on the left, the shadow sits at x 0;
      // if it sticks out on the right, it sits flush with the right edge. Otherwise it is centered
      // under the body. Example: left 40, right 80 and shadow width 30 give x = 60 - 15 = 45. In
      // every branch y is groundY minus half the shadow height, plus cameraY.
      if(this.getLeft() < 0) {
         this.shadowX = 0;
         this.shadowY = this.stage.groundY - shadowImage.getHeight() / 2 + this.cameraY;
      } else if(this.getRight() > 176) {
         this.shadowX = 176 - shadowImage.getWidth();
         this.shadowY = this.stage.groundY - shadowImage.getHeight() / 2 + this.cameraY;
      } else {
         this.shadowX = (this.getLeft() + this.getRight()) / 2 - shadowImage.getWidth() / 2;
         this.shadowY = this.stage.groundY - shadowImage.getHeight() / 2 + this.cameraY;
      }

      // Only the sprite of the current group advances; the other groups keep their frame.
      this.sprites[this.spriteIndex].update();
      this.lastUpdate = now();
      long time = this.lastUpdate;
      // The first fighting update only stamps lastTick, and the labeled break also skips that
      // update's decay. Each later gap of more than 2000 ms adds one point, up to 5.
      chargeCombo: {
         if(this.combo < 5 && this.fighting) {
            if(this.lastTick == 0L) {
               this.lastTick = time;
               break chargeCombo;
            }

            if(time - this.lastTick > 100 * this.tickDelay) {
               ++this.combo;
               this.lastTick = time;
            }
         }

         if(this.comboDecay > 0) {
            this.comboDecay -= 2;
         }

         // Example: combo 3 spending 1 sets decay 24 and combo 2. The next update drops decay to
         // 22, which is within 24, so it clears at once. Spending all 5 leaves combo 0, so decay
         // 40 drains for 20 updates.
         if(this.comboDecay < 0 || this.comboDecay <= 12 * this.combo) {
            this.comboDecay = 0;
         }
      }

      // Flips at most once per flipInterval, which makes a full meter blink.
      if(this.combo == 5 && this.lastUpdate - this.lastFlip > this.flipInterval) {
         this.lastFlip = this.lastUpdate;
         this.flip = !this.flip;
      }

      if(this.rage > 0) {
         this.rage -= 10;
      }

      if(this.rage < 0 || this.rage <= this.health) {
         this.rage = 0;
      }

   }

   /**
    * Leaving a sprite group rewinds the outgoing sprite to frame 0 before currentSprite switches.
    * frame must not be null, because its elements are read right away, so an action missing from
    * the settings cannot be shown.
    */
   private void setFrame(int[] frame) {
      if(this.currentFrame != null && frame != null && frame[0] != this.currentFrame[0]) {
         this.currentSprite().setFrame(0);
      }

      this.currentFrame = frame;
      this.spriteIndex = this.currentFrame[0];
      this.sprites[this.spriteIndex].setAnim(this.currentFrame[1]);
   }

   /**
    * Both end checks look at the frame one before lastIndex() and differ only in the sprite's
    * locked flag.
    */
   public final boolean isIdleAtEnd() {
      return this.currentSprite().frame == this.currentSprite().lastIndex() - 1 && !this.currentSprite().locked;
   }

   public final boolean isActiveAtEnd() {
      return this.currentSprite().frame == this.currentSprite().lastIndex() - 1 && this.currentSprite().locked;
   }

   public final Part currentSprite() {
      return this.sprites[this.spriteIndex];
   }

   /**
    * With no boxes, the sprite's body bounds are used; otherwise box 0. Callers take getBottom as
    * the y and getTopY - getBottom as the height, both shifted by distance.
    */
   public final int getBottom() {
      return this.sprites[this.spriteIndex].boxCount() <= 0?this.sprites[this.spriteIndex].bodyBottom() + this.distance:this.sprites[this.spriteIndex].frameOffsetY(0) + this.distance;
   }

   private int getTopY() {
      return this.sprites[this.spriteIndex].boxCount() <= 0?this.sprites[this.spriteIndex].bodyTop() + this.distance:this.sprites[this.spriteIndex].frameOffsetY(0) + this.sprites[this.spriteIndex].frameHeight(0) + this.distance;
   }

   /**
    * Horizontal bounds, built like the vertical ones but shifted by offsetX.
    */
   public final int getLeft() {
      return this.sprites[this.spriteIndex].boxCount() <= 0?this.sprites[this.spriteIndex].bodyLeft() + this.offsetX:this.sprites[this.spriteIndex].frameOffsetX(0) + this.offsetX;
   }

   public final int getRight() {
      return this.sprites[this.spriteIndex].boxCount() <= 0?this.sprites[this.spriteIndex].bodyRight() + this.offsetX:this.sprites[this.spriteIndex].frameOffsetX(0) + this.sprites[this.spriteIndex].frameWidth(0) + this.offsetX;
   }

   /**
    * When the box pokes past either screen edge, the draw x shifts so the box sits flush with that
    * edge. Example: offsetX 10 with left -5 draws at 15; a right edge of 180 draws at offsetX - 4.
    * Anchor 20 is TOP | LEFT.
    */
   public final void paintWorld(Graphics graphics) {
      if(this.getLeft() < 0) {
         this.sprites[this.spriteIndex].draw(graphics, this.offsetX - this.getLeft(), this.distance + this.cameraY);
      } else if(this.getRight() > 176) {
         this.sprites[this.spriteIndex].draw(graphics, this.offsetX - (this.getRight() - 176), this.distance + this.cameraY);
      } else {
         this.sprites[this.spriteIndex].draw(graphics, this.offsetX, this.distance + this.cameraY);
      }

      // The shadow is left out while an escape pose is shown.
      if(!this.isThrowPose()) {
         graphics.drawImage(shadowImage, this.shadowX, this.shadowY, 20);
      }

   }

   public final void paintEffects(Graphics graphics) {
      if(this.active) {
         for(int index = 0; index < this.effects.size(); ++index) {
            Part effect = (Part)this.effects.elementAt(index);
            // Effect coordinates are already world positions; only the camera offset is added.
            effect.draw(graphics, effect.x, effect.y + this.cameraY);
         }
      }

   }

   /**
    * Queues are emptied right after drawing, so each queued hit shows its spark for a single
    * paint.
    */
   public final void paintSparks(Graphics graphics) {
      if(this.active) {
         int index;
         for(index = 0; index < this.sparkQueue0.size(); ++index) {
            sparkSprite0.draw(graphics, ((int[])this.sparkQueue0.elementAt(index))[0], ((int[])this.sparkQueue0.elementAt(index))[1] + this.cameraY);
         }

         this.sparkQueue0.removeAllElements();

         for(index = 0; index < this.sparkQueue1.size(); ++index) {
            sparkSprite1.draw(graphics, ((int[])this.sparkQueue1.elementAt(index))[0], ((int[])this.sparkQueue1.elementAt(index))[1] + this.cameraY);
         }

         this.sparkQueue1.removeAllElements();

         for(index = 0; index < this.sparkQueue2.size(); ++index) {
            sparkSprite2.draw(graphics, ((int[])this.sparkQueue2.elementAt(index))[0], ((int[])this.sparkQueue2.elementAt(index))[1] + this.cameraY);
         }

         this.sparkQueue2.removeAllElements();
      }

   }

   // Moves the fighter, scrolling the stage instead when pushing against the screen edge.
   public final int moveBy(int dx, int dy) {
      // Margin in pixels kept between a fighter and the 176-pixel screen edge.
      byte edge = 15;
      // The vertical change always applies, whichever horizontal branch runs.
      this.distance += dy;
      int step;
      // When the opponent is pinned at the right edge, a left move is clamped so offsetX stays at
      // least 15. Example: offsetX 20 and dx -12 give a step of -5, offsetX becomes 15 and the
      // method returns 5.
      if(dx < 0 && this.stage.getOther(this).offsetX + edge >= 176) {
         step = this.offsetX - edge < -dx?-(this.offsetX - edge):dx;
         this.moveDelta = step;
         this.offsetX += this.moveDelta;
         return -this.moveDelta;
      } else if(dx > 0 && this.stage.getOther(this).offsetX - edge <= 0) {
         step = 176 - (this.offsetX + edge) < dx?176 - (this.offsetX + edge):dx;
         this.moveDelta = step;
         this.offsetX += this.moveDelta;
         return this.moveDelta;
      } else if(dx < 0 && this.offsetX - edge <= this.stage.margin && this.stage.scrollX >= 0 && this.stage.getOther(this).offsetX + edge < 176) {
         if(176 - (this.stage.getOther(this).offsetX + edge) < -dx) {
            this.moveDelta = this.stage.scrollBy(-(176 - (this.stage.getOther(this).offsetX + edge)), 0, this);
            return this.moveDelta;
         } else {
            this.moveDelta = this.stage.scrollBy(dx, 0, this);
            return this.moveDelta;
         }
      } else if(dx > 0 && 176 - (this.offsetX + edge) <= this.stage.margin && this.stage.mapWidth >= this.stage.scrollX + 176 && this.stage.getOther(this).offsetX - edge > 0) {
         return this.stage.getOther(this).offsetX - edge < dx?this.stage.scrollBy(this.stage.getOther(this).offsetX - edge, 0, this):this.stage.scrollBy(dx, 0, this);
      } else {
         // The plain move returns the step's size as a positive number.
         this.offsetX += dx;
         return dx < 0?-dx:dx;
      }
   }

   /**
    * True only when the current pair is none of the heavy, guard, dodge, crouch, stand, block,
    * attack, fly, land, escape, recover or fall poses.
    */
   public final boolean isPlaying() {
      if(!this.isHeavy() && !this.isGuarded() && !this.isCrouched() && !this.isBlocked() && !this.isAirborne()) {
         return this.currentFrame != this.flyA && this.currentFrame != this.flyB && this.currentFrame != this.guardA && this.currentFrame != this.guardB && this.currentFrame != this.escapeA && this.currentFrame != this.escapeB && this.currentFrame != this.recoverA && this.currentFrame != this.recoverB && !this.isFallPose();
      } else {
         return false;
      }
   }

   /**
    * Compares box 0 of each fighter in world coordinates; if either sprite has no boxes, the
    * result is false.
    */
   public final boolean overlaps(FightCanvas other) {
      return this.currentSprite().boxCount() > 0 && other.currentSprite().boxCount() > 0?Part.collides(this.currentSprite().frameOffsetX(0) + this.offsetX, this.currentSprite().frameOffsetY(0) + this.distance, this.currentSprite().frameWidth(0), this.currentSprite().frameHeight(0), other.currentSprite().frameOffsetX(0) + other.offsetX, other.currentSprite().frameOffsetY(0) + other.distance, other.currentSprite().frameWidth(0), other.currentSprite().frameHeight(0)):false;
   }

   /**
    * Effect boxes are used as they are, with no offset added, while the target's box is shifted by
    * its position. At the first hit, a spark is queued on the owner at the box's front edge (right
    * edge unless flipped), centered vertically and lowered by half a spark's height. A target
    * without boxes is tested by its body bounds.
    */
   public static boolean hitsAttack(Part effect, FightCanvas other) {
      if(effect.boxCount() <= 0) {
         return false;
      } else {
         Vector queue = effect.owner.sparkQueue0;
         int box;
         if(other.currentSprite().boxCount() > 0) {
            for(box = 0; box < effect.boxCount(); ++box) {
               if(Part.collides(effect.frameOffsetX(box), effect.frameOffsetY(box), effect.frameWidth(box), effect.frameHeight(box), other.currentSprite().frameOffsetX(0) + other.offsetX, other.currentSprite().frameOffsetY(0) + other.distance, other.currentSprite().frameWidth(0), other.currentSprite().frameHeight(0))) {
                  if(!effect.flip) {
                     queue.addElement(new int[]{effect.frameOffsetX(box) + effect.frameWidth(box), effect.frameOffsetY(box) + effect.frameHeight(box) / 2 + sparkSprite0.height() / 2});
                  } else {
                     queue.addElement(new int[]{effect.frameOffsetX(box), effect.frameOffsetY(box) + effect.frameHeight(box) / 2 + sparkSprite0.height() / 2});
                  }

                  return true;
               }
            }
         } else {
            for(box = 0; box < effect.boxCount(); ++box) {
               if(Part.collides(effect.frameOffsetX(box), effect.frameOffsetY(box), effect.frameWidth(box), effect.frameHeight(box), other.getLeft(), other.getBottom(), other.getRight() - other.getLeft(), other.getTopY() - other.getBottom())) {
                  if(!effect.flip) {
                     effect.owner.sparkQueue0.addElement(new int[]{effect.frameOffsetX(box) + effect.frameWidth(box), effect.frameOffsetY(box) + effect.frameHeight(box) / 2 + sparkSprite0.height() / 2});
                  } else {
                     effect.owner.sparkQueue0.addElement(new int[]{effect.frameOffsetX(box), effect.frameOffsetY(box) + effect.frameHeight(box) / 2 + sparkSprite0.height() / 2});
                  }

                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Only "XX12" selects a sprite here, so other names leave sprite unset, and getFrameIndex must
    * return a pair for this kind. Unlike the other tests, it checks every box of the opponent and
    * queues no spark.
    */
   public final boolean hitsFrame(String name, FightCanvas other) {
      Part sprite = null;
      int anim = 0;
      if(name.equals("XX12")) {
         sprite = this.side == 2?this.sprites[this.stepA[0]]:this.sprites[this.stepB[0]];
         anim = this.side == 2?this.stepA[1]:this.stepB[1];
      }

      int column = getFrameIndex(this.kind, name)[0];
      // Dual sprites store two entries per column after four leading entries. Example: column 3
      // reads entry 10 when dual and entry 7 otherwise.
      short frameId = sprite.isDual()?sprite.frameTable[anim][4 + (column << 1)]:sprite.frameTable[anim][4 + column];
      if(other.currentSprite().boxCount() > 0) {
         // Box 0 is skipped, so only boxes from index 1 count as striking boxes.
         for(int box = 1; box < sprite.boxCountOf(frameId); ++box) {
            for(int otherBox = 0; otherBox < other.currentSprite().boxCount(); ++otherBox) {
               if(Part.collides(sprite.boxX(frameId, box) + this.offsetX, sprite.boxY(frameId, box) + this.distance, sprite.boxW(frameId, box), sprite.boxH(frameId, box), other.currentSprite().frameOffsetX(otherBox) + other.offsetX, other.currentSprite().frameOffsetY(otherBox) + other.distance, other.currentSprite().frameWidth(otherBox), other.currentSprite().frameHeight(otherBox))) {
                  return true;
               }
            }
         }
      } else {
         for(int box = 1; box < sprite.boxCountOf(frameId); ++box) {
            if(Part.collides(sprite.boxX(frameId, box) + this.offsetX, sprite.boxY(frameId, box) + this.distance, sprite.boxW(frameId, box), sprite.boxH(frameId, box), other.getLeft(), other.getBottom(), other.getRight() - other.getLeft(), other.getTopY() - other.getBottom())) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Uses boxes 1 and up of the current frame against the opponent's box 0, or its body bounds
    * when it has no boxes, so it needs at least two boxes. Side 3 puts the spark on the box's
    * right edge; other sides put it on the left.
    */
   public final boolean hitsFrameWith(FightCanvas other) {
      if(this.currentSprite().boxCount() <= 1) {
         return false;
      } else {
         Vector queue = this.sparkQueue0;
         int box;
         if(other.currentSprite().boxCount() > 0) {
            for(box = 1; box < this.currentSprite().boxCount(); ++box) {
               if(Part.collides(this.currentSprite().frameOffsetX(box) + this.offsetX, this.currentSprite().frameOffsetY(box) + this.distance, this.currentSprite().frameWidth(box), this.currentSprite().frameHeight(box), other.currentSprite().frameOffsetX(0) + other.offsetX, other.currentSprite().frameOffsetY(0) + other.distance, other.currentSprite().frameWidth(0), other.currentSprite().frameHeight(0))) {
                  if(this.side == 3) {
                     queue.addElement(new int[]{this.currentSprite().frameOffsetX(box) + this.offsetX + this.currentSprite().frameWidth(box), this.currentSprite().frameOffsetY(box) + this.distance + this.currentSprite().frameHeight(box) / 2 + sparkSprite0.height() / 2});
                  } else {
                     queue.addElement(new int[]{this.currentSprite().frameOffsetX(box) + this.offsetX, this.currentSprite().frameOffsetY(box) + this.distance + this.currentSprite().frameHeight(box) / 2 + sparkSprite0.height() / 2});
                  }

                  return true;
               }
            }
         } else {
            for(box = 1; box < this.currentSprite().boxCount(); ++box) {
               if(Part.collides(this.currentSprite().frameOffsetX(box) + this.offsetX, this.currentSprite().frameOffsetY(box) + this.distance, this.currentSprite().frameWidth(box), this.currentSprite().frameHeight(box), other.getLeft(), other.getBottom(), other.getRight() - other.getLeft(), other.getTopY() - other.getBottom())) {
                  if(this.side == 3) {
                     this.sparkQueue0.addElement(new int[]{this.currentSprite().frameOffsetX(box) + this.offsetX + this.currentSprite().frameWidth(box), this.currentSprite().frameOffsetY(box) + this.distance + this.currentSprite().frameHeight(box) / 2 + sparkSprite0.height() / 2});
                  } else {
                     this.sparkQueue0.addElement(new int[]{this.currentSprite().frameOffsetX(box) + this.offsetX, this.currentSprite().frameOffsetY(box) + this.distance + this.currentSprite().frameHeight(box) / 2 + sparkSprite0.height() / 2});
                  }

                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Like the action methods below, this compares by reference before calling setFrame, so
    * repeating the call does not restart the animation.
    */
   public final void clearKeys() {
      switch(this.side) {
      case 2:
         if(this.currentFrame != this.heavyA) {
            this.setFrame(this.heavyA);
         }
         break;
      case 3:
         if(this.currentFrame != this.heavyB) {
            this.setFrame(this.heavyB);
         }
      default:
      }
   }

   /**
    * Side 2 maps backward to guardLeftA and forward to dodgeA; side 3 maps forward to guardLeftB
    * and backward to dodgeB. The step comes from the stage's move limit, and a backward step is
    * negative.
    */
   public final void walk(boolean backward) {
      switch(this.side) {
      case 2:
         if(backward && this.currentFrame != this.guardLeftA) {
            this.setFrame(this.guardLeftA);
         } else if(!backward && this.currentFrame != this.dodgeA) {
            this.setFrame(this.dodgeA);
         }
         break;
      case 3:
         if(!backward && this.currentFrame != this.guardLeftB) {
            this.setFrame(this.guardLeftB);
         } else if(backward && this.currentFrame != this.dodgeB) {
            this.setFrame(this.dodgeB);
         }
      }

      this.walkStep = this.stage.computeMoveLimit(this);
      this.moveBy(backward?-this.walkStep:this.walkStep, 0);
   }

   /**
    * Direction 2 only sets the pose. Direction 0 moves left by dashSpeed and any other value moves
    * right, unless the current sprite frame is listed in idleIndices for this kind.
    */
   public final void setStance(int direction) {
      switch(this.side) {
      case 2:
         if(this.currentFrame != this.blockA) {
            this.setFrame(this.blockA);
         }
         break;
      case 3:
         if(this.currentFrame != this.blockB) {
            this.setFrame(this.blockB);
         }
      default:
      }

      if(direction != 2) {
         boolean idle = false;

         for(int index = 0; index < idleIndices[this.kind].length; ++index) {
            if(this.currentSprite().frame == idleIndices[this.kind][index]) {
               idle = true;
               break;
            }
         }

         if(idle) {
            return;
         }

         this.moveBy(direction == 0?-this.dashSpeed:this.dashSpeed, 0);
      }

   }

   /**
    * Same mapping pattern as walk, using the crouch and stand pairs, and moves by the stage's move
    * limit.
    */
   public final void block(boolean backward) {
      switch(this.side) {
      case 2:
         if(backward && this.currentFrame != this.crouchA) {
            this.setFrame(this.crouchA);
         } else if(!backward && this.currentFrame != this.standA) {
            this.setFrame(this.standA);
         }
         break;
      case 3:
         if(!backward && this.currentFrame != this.crouchB) {
            this.setFrame(this.crouchB);
         } else if(backward && this.currentFrame != this.standB) {
            this.setFrame(this.standB);
         }
      }

      this.runStep = this.stage.computeMoveLimit(this);
      this.moveBy(backward?-this.runStep:this.runStep, 0);
   }

   public final void attackJab() {
      switch(this.side) {
      case 2:
         if(this.currentFrame != this.jabA) {
            this.setFrame(this.jabA);
         }
         break;
      case 3:
         if(this.currentFrame != this.jabB) {
            this.setFrame(this.jabB);
         }
      default:
      }

   }

   public final void guard() {
      switch(this.side) {
      case 2:
         if(this.currentFrame != this.kickA) {
            this.setFrame(this.kickA);
         }
         break;
      case 3:
         if(this.currentFrame != this.kickB) {
            this.setFrame(this.kickB);
         }
      default:
      }

   }

   /**
    * Two independent checks on side have the same effect as the switch used elsewhere.
    */
   public final void kick() {
      if(this.side == 2 && this.currentFrame != this.rollA) {
         this.setFrame(this.rollA);
      }

      if(this.side == 3 && this.currentFrame != this.rollB) {
         this.setFrame(this.rollB);
      }

   }

   /**
    * Needs at least 2 points and costs 2. Side 2 returns after switching. Otherwise the points are
    * still spent at the end, even when the pose is already showing or the side is neither 2 nor 3.
    */
   public final void heal() {
      if(this.combo >= 2) {
         if(this.side == 2 && this.currentFrame != this.healA) {
            this.setFrame(this.healA);
            this.addCombo(2);
            return;
         }

         if(this.side == 3 && this.currentFrame != this.healB) {
            this.setFrame(this.healB);
         }

         this.addCombo(2);
      }

   }

   /**
    * Same structure as heal, but it needs and spends the full 5 points.
    */
   public final void special() {
      if(this.combo >= 5) {
         if(this.side == 2 && this.currentFrame != this.specialA) {
            this.setFrame(this.specialA);
            this.addCombo(5);
            return;
         }

         if(this.side == 3 && this.currentFrame != this.specialB) {
            this.setFrame(this.specialB);
         }

         this.addCombo(5);
      }

   }

   public final void dash() {
      switch(this.side) {
      case 2:
         if(this.currentFrame != this.stepA) {
            this.setFrame(this.stepA);
         }
         break;
      case 3:
         if(this.currentFrame != this.stepB) {
            this.setFrame(this.stepB);
         }
      default:
      }

   }

   public final void dodge() {
      switch(this.side) {
      case 2:
         if(this.currentFrame != this.fallA) {
            this.setFrame(this.fallA);
         }
         break;
      case 3:
         if(this.currentFrame != this.fallB) {
            this.setFrame(this.fallB);
         }
      default:
      }

   }

   /**
    * Needs 1 point and spends it whatever the side.
    */
   public final void spin() {
      if(this.combo >= 1) {
         switch(this.side) {
         case 2:
            if(this.currentFrame != this.spinA) {
               this.setFrame(this.spinA);
            }
            break;
         case 3:
            if(this.currentFrame != this.spinB) {
               this.setFrame(this.spinB);
            }
         default:
         }

         this.addCombo(1);
      }

   }

   /**
    * Needs 3 points, spends 3 and switches to the hit pair.
    */
   public final void uppercut() {
      if(this.combo >= 3) {
         switch(this.side) {
         case 2:
            if(this.currentFrame != this.hitA) {
               this.setFrame(this.hitA);
            }
            break;
         case 3:
            if(this.currentFrame != this.hitB) {
               this.setFrame(this.hitB);
            }
         default:
         }

         this.addCombo(3);
      }

   }

   public final void fly() {
      switch(this.side) {
      case 2:
         if(this.currentFrame != this.flyA) {
            this.setFrame(this.flyA);
         }
         break;
      case 3:
         if(this.currentFrame != this.flyB) {
            this.setFrame(this.flyB);
         }
      default:
      }

   }

   public final void land() {
      switch(this.side) {
      case 2:
         if(this.currentFrame != this.guardA) {
            this.setFrame(this.guardA);
         }
         break;
      case 3:
         if(this.currentFrame != this.guardB) {
            this.setFrame(this.guardB);
         }
      default:
      }

   }

   /**
    * Assigns currentFrame directly without setFrame, so spriteIndex and the animation stay as they
    * were; only the pose checks see the change, through isSpinPose.
    */
   public final void stand() {
      switch(this.side) {
      case 2:
         this.currentFrame = this.throwA;
         break;
      case 3:
         this.currentFrame = this.throwB;
      }

   }

   public final void throwMove() {
      switch(this.side) {
      case 2:
         if(this.currentFrame != this.escapeA) {
            this.setFrame(this.escapeA);
         }
         break;
      case 3:
         if(this.currentFrame != this.escapeB) {
            this.setFrame(this.escapeB);
         }
      default:
      }

   }

   /**
    * Also assigns directly, like stand; isFinishPose reports it.
    */
   public final void finishRound() {
      switch(this.side) {
      case 2:
         this.currentFrame = this.finisherA;
         break;
      case 3:
         this.currentFrame = this.finisherB;
      }

   }

   /**
    * Levels 0, 1 and 2 select the first, second and third attack pair for the side; other levels
    * change nothing.
    */
   public final void chooseAttack(int level) {
      switch(this.side) {
      case 2:
         switch(level) {
         case 0:
            if(this.currentFrame != this.attackA) {
               this.setFrame(this.attackA);
            }
            break;
         case 1:
            if(this.currentFrame != this.attackC) {
               this.setFrame(this.attackC);
            }
            break;
         case 2:
            if(this.currentFrame != this.attackE) {
               this.setFrame(this.attackE);
            }
         }
         break;
      case 3:
         switch(level) {
         case 0:
            if(this.currentFrame != this.attackB) {
               this.setFrame(this.attackB);
            }
            break;
         case 1:
            if(this.currentFrame != this.attackD) {
               this.setFrame(this.attackD);
            }
            break;
         case 2:
            if(this.currentFrame != this.attackF) {
               this.setFrame(this.attackF);
            }
         }
      }

   }

   /**
    * The inverse of chooseAttack: it returns levels 0 to 2, 3 while flying, and -1 otherwise.
    */
   public final int getStance() {
      return this.currentFrame != this.attackA && this.currentFrame != this.attackB?(this.currentFrame != this.attackC && this.currentFrame != this.attackD?(this.currentFrame != this.attackE && this.currentFrame != this.attackF?(this.isFlying()?3:-1):2):1):0;
   }

   public final boolean isFinishPose() {
      return this.currentFrame == this.finisherA || this.currentFrame == this.finisherB;
   }

   public final boolean isGuarded() {
      return this.currentFrame == this.guardLeftA || this.currentFrame == this.guardLeftB || this.currentFrame == this.dodgeA || this.currentFrame == this.dodgeB;
   }

   public final boolean isBlocked() {
      return this.currentFrame == this.blockA || this.currentFrame == this.blockB;
   }

   /**
    * Counts the stand pairs as well as the crouch pairs; isCrouchOnly checks the crouch pair
    * alone.
    */
   public final boolean isCrouched() {
      return this.currentFrame == this.crouchA || this.currentFrame == this.crouchB || this.currentFrame == this.standA || this.currentFrame == this.standB;
   }

   public final boolean isHeavy() {
      return this.currentFrame == this.heavyA || this.currentFrame == this.heavyB;
   }

   public final boolean isCrouchOnly() {
      return this.currentFrame == this.crouchA || this.currentFrame == this.crouchB;
   }

   public final boolean isGuardOnly() {
      return this.currentFrame == this.guardLeftA || this.currentFrame == this.guardLeftB;
   }

   public final boolean isDodge() {
      return this.currentFrame == this.dodgeA || this.currentFrame == this.dodgeB;
   }

   /**
    * True for any of the three attack levels on either side.
    */
   public final boolean isAirborne() {
      return this.currentFrame == this.attackA || this.currentFrame == this.attackB || this.currentFrame == this.attackC || this.currentFrame == this.attackD || this.currentFrame == this.attackE || this.currentFrame == this.attackF;
   }

   public final boolean isFlying() {
      return this.currentFrame == this.flyA || this.currentFrame == this.flyB;
   }

   public final boolean isBlockOnly() {
      return this.currentFrame == this.guardA || this.currentFrame == this.guardB;
   }

   public final boolean isHitPose() {
      return this.currentFrame == this.recoverA || this.currentFrame == this.recoverB;
   }

   public final boolean isFallPose() {
      return this.currentFrame == this.fallA || this.currentFrame == this.fallB;
   }

   public final boolean isStepPose() {
      return this.currentFrame == this.stepA || this.currentFrame == this.stepB;
   }

   public final boolean isThrowPose() {
      return this.currentFrame == this.escapeA || this.currentFrame == this.escapeB;
   }

   public final boolean isSpinPose() {
      return this.currentFrame == this.throwA || this.currentFrame == this.throwB;
   }

   /**
    * Negative costs are ignored. The decay snapshot uses the combo from before the spend, a cost
    * above the meter floors it at 0, and lastTick restarts the charge timer. Example: combo 3 and
    * cost 2 give decay 24 and combo 1.
    */
   private void addCombo(int cost) {
      if(cost < 0) {
         return;
      }

      this.comboDecay = this.combo * comboScale;
      if(cost > this.combo) {
         this.combo = 0;
      } else {
         this.combo -= cost;
      }

      this.lastTick = now();
   }

   /**
    * Ignored when not fighting or when amount is not positive. rage keeps the pre-hit health for
    * the draining bar, and health never goes below 0.
    */
   public final void damage(int amount) {
      if(this.fighting) {
         if(amount <= 0) {
            return;
         }

         this.rage = this.health;
         if(amount > this.health) {
            this.health = 0;
         } else {
            this.health -= amount;
         }

         now();
      }

   }

   /**
    * Leaves the current pose, flip state and position untouched.
    */
   public final void reset() {
      this.rage = 0;
      this.health = maxPower;
      this.combo = 0;
      this.lastTick = 0L;
      this.comboDecay = 0;
      this.effects.removeAllElements();
      this.sparkQueue0.removeAllElements();
      this.sparkQueue1.removeAllElements();
      this.sparkQueue2.removeAllElements();
      this.target = null;
   }

   /**
    * decryptResource requires this value as the payload's first byte.
    */
   private byte keyByte = 2;
   /**
    * RC4 permutation, set up by initRc4Key; rc4I and rc4J carry the stream position between
    * rc4Crypt calls.
    */
   private final byte[] rc4State = new byte[256];
   private int rc4I;
   private int rc4J;
   private int sha1H0;
   private int sha1H1;
   private int sha1H2;
   private int sha1H3;
   private int sha1H4;
   /**
    * Grows by 512 per compressed block, and sha1Finish treats it as a bit count.
    */
   private long byteCount;
   private int bufferLen;
   private byte[] buffer;
   private int[] words;
   /**
    * Zero until run finishes the splash. While it is below 1, now() returns 0, openResource
    * returns null, currentDisplayable returns null, and paint draws the splash.
    */
   private static int startFlag = 0;
   /**
    * Fixed constants; verifyKey0, verifyKey1 and verifyKey2 compare checksum17, checksum13 and
    * checksum15 against string hashes.
    */
   private static int checksum0 = -1106240528;
   private static long checksum1 = -267394043L;
   private static int checksum2 = -729271100;
   private static long checksum3 = -659906940L;
   private static int checksum4 = -302347280;
   private static long checksum5 = -624049017L;
   private static int checksum6 = 3172464;
   private static long checksum7 = 19526L;
   private static int checksum8 = 1788025160;
   private static long checksum9 = -1065091951L;
   private static int checksum10 = -925476108;
   private static long checksum11 = -624049017L;
   private static int checksum12 = 906735317;
   private static long checksum13 = -1724573912L;
   private static int checksum14 = -1738881721;
   private static long checksum15 = 19526L;
   private static int checksum16 = 1068487066;
   private static long checksum17 = -779149751L;
   private static int checksum18 = -1738881721;
   private static long checksum19 = 257941810L;

   /**
    * The state starts as the identity permutation and is then shuffled with key bytes cycling by
    * index modulo key length. The mask applies to the whole sum, because + binds tighter than &,
    * so a negative state byte still yields an index from 0 to 255.
    */
   private void initRc4Key(byte[] key) {
      for(int index = 0; index < 256; ++index) {
         this.rc4State[index] = (byte)index;
      }

      int swapIndex = 0;

      for(int index = 0; index < 256; ++index) {
         swapIndex = swapIndex + this.rc4State[index] + key[index % key.length] & 255;
         byte swap = this.rc4State[index];
         this.rc4State[index] = this.rc4State[swapIndex];
         this.rc4State[swapIndex] = swap;
      }

      this.rc4I = 0;
      this.rc4J = 0;
   }

   /**
    * Walks the bytes from last to first, starting at 147. Each step multiplies by 147 and XORs the
    * sign-extended byte, and int overflow wraps. Example: "A" gives 21609 ^ 65 = 21544.
    */
   private static final int hashName(String text) {
      byte[] bytes = text.getBytes();
      int hash = 147;

      try {
         int index = bytes.length;
         while(index > 0) {
            --index;
            hash = hash * 147 ^ bytes[index];
         }

         return hash;
      } catch (Exception e) {
         return hash;
      }
   }

   /**
    * Returns 0 before the start flag, which keeps combo timing at lastTick 0.
    */
   public static long now() {
      return startFlag < 1?0L:System.currentTimeMillis();
   }

   public static InputStream openResource(Class owner, String path) {
      if(startFlag < 1) {
         return null;
      } else {
         // With no owner class, the lookup goes through the String class, and a slash is added to
         // make the path absolute.
         return owner != null?owner.getResourceAsStream(path):("".getClass().getResourceAsStream(path.startsWith("/")?path:"/" + path));
      }
   }

   /**
    * Each character is reduced by 1 and XORed with its position. Example: code 100 at index 3
    * becomes 99 ^ 3 = 96.
    */
   private String decodeString(String text) {
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);
      int key = 0;

      for(int index = 0; index < chars.length; ++index) {
         chars[index] = (char)(chars[index] - 1 ^ key++);
      }

      return new String(chars);
   }

   /**
    * Generates RC4 keystream from the saved indices and XORs it into output, so successive calls
    * continue one stream. The masks keep the signed state bytes within 0 to 255.
    */
   private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
      int i = this.rc4I;
      int j = this.rc4J;

      for(int index = 0; index < length; ++index) {
         i = i + 1 & 255;
         j = j + this.rc4State[i] & 255;
         byte swap = this.rc4State[i];
         this.rc4State[i] = this.rc4State[j];
         this.rc4State[j] = swap;
         output[outputOffset + index] = (byte)(input[inputOffset + index] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 255]);
      }

      this.rc4I = i;
      this.rc4J = j;
   }

   /**
    * Must run before each new digest, because sha1Finish drops buffer and words once it pads.
    */
   private final void initSha1() {
      this.sha1H0 = 1732584193;
      this.sha1H1 = -271733879;
      this.sha1H2 = -1732584194;
      this.sha1H3 = 271733878;
      this.sha1H4 = 0;
      this.byteCount = 0L;
      this.bufferLen = 0;
      this.sha1H4 = -1009589776;
      this.buffer = new byte[64];
      this.words = new int[80];
   }

   /**
    * Writes the value big-endian, most significant byte first.
    */
   private static void writeInt(byte[] target, int offset, int value) {
      target[offset] = (byte)(value >>> 24);
      target[offset + 1] = (byte)(value >>> 16);
      target[offset + 2] = (byte)(value >>> 8);
      target[offset + 3] = (byte)value;
   }

   // SHA-1 compression of one 64-byte block.
   private void sha1Block(byte[] block, int offset) {
      int[] schedule = this.words;
      int index = 0;

      while(index < 16) {
         // The first byte needs no mask, because shifting left by 24 discards its sign extension.
         schedule[index] = block[offset] << 24 | (block[offset + 1] & 255) << 16 | (block[offset + 2] & 255) << 8 | block[offset + 3] & 255;
         ++index;
         offset += 4;
      }

      for(index = 16; index < 80; ++index) {
         int mixed = schedule[index - 3] ^ schedule[index - 8] ^ schedule[index - 14] ^ schedule[index - 16];
         // Each expanded word is the XOR of four earlier words, rotated left by one bit.
         schedule[index] = mixed << 1 | mixed >>> 31;
      }

      int a = this.sha1H0;
      int b = this.sha1H1;
      int c = this.sha1H2;
      int d = this.sha1H3;
      int e = this.sha1H4;
      int round;

      for(round = 0; round < 20; ++round) {
         int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + schedule[round] + 1518500249;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(; round < 40; ++round) {
         int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + schedule[round] + 1859775393;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(; round < 60; ++round) {
         int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + schedule[round] - 1894007588;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(; round < 80; ++round) {
         int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + schedule[round] - 899497514;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      // The block's result is added into the running chaining values.
      this.sha1H0 += a;
      this.sha1H1 += b;
      this.sha1H2 += c;
      this.sha1H3 += d;
      this.sha1H4 += e;
      this.byteCount += 512L;
   }

   private final void sha1Finish(byte[] output, int offset) {
      byte[] pending = this.buffer;
      if(pending != null) {
         int position = this.bufferLen;
         // byteCount already counts bits, so only the buffered bytes are multiplied by 8.
         long bitCount = this.byteCount + (position << 3);
         pending[position++] = -128;
         // If the 0x80 marker leaves no room for the 8-byte length, the block is zero-filled and
         // compressed, and a fresh block holds the length. Example: 60 buffered bytes put the
         // marker at 60, so two blocks are compressed.
         if(position > 56) {
            while(position < 64) {
               pending[position++] = 0;
            }

            this.sha1Block(pending, 0);
            position = 0;
         }

         while(position < 56) {
            pending[position++] = 0;
         }

         writeInt(pending, 56, (int)(bitCount >> 32));
         writeInt(pending, 60, (int)bitCount);
         this.sha1Block(pending, 0);
         // Dropping the buffers makes a repeat call skip padding and write the same digest again.
         this.buffer = null;
         this.words = null;
      }

      writeInt(output, offset, this.sha1H0);
      writeInt(output, offset + 4, this.sha1H1);
      writeInt(output, offset + 8, this.sha1H2);
      writeInt(output, offset + 12, this.sha1H3);
      writeInt(output, offset + 16, this.sha1H4);
   }

   private final byte[] sha1Digest() {
      byte[] digest = new byte[20];
      this.sha1Finish(digest, 0);
      return digest;
   }

   /**
    * A partly filled buffer is topped up first. Example: 50 buffered bytes plus 20 new ones fill
    * 14 to finish a block, and the remaining 6 start the next buffer.
    */
   private final void sha1Update(byte[] input, int offset, int length) {
      int remaining = length;
      if(this.bufferLen > 0) {
         int fill = 64 - this.bufferLen;
         if(length >= fill) {
            System.arraycopy(input, offset, this.buffer, this.bufferLen, fill);
            this.sha1Block(this.buffer, 0);
            this.bufferLen = 0;
            offset += fill;
            remaining = length - fill;
         } else {
            System.arraycopy(input, offset, this.buffer, this.bufferLen, length);
            this.bufferLen += length;
            return;
         }
      }

      while(remaining >= 64) {
         this.sha1Block(input, offset);
         offset += 64;
         remaining -= 64;
      }

      // bufferLen is 0 here on every path, so the leftover bytes start a fresh buffer.
      System.arraycopy(input, offset, this.buffer, this.bufferLen, remaining);
      this.bufferLen = remaining;
   }

   public static Displayable currentDisplayable() {
      // Returns null both when nothing is shown and before the start flag is raised; midlet must
      // have been set by the splash constructor.
      return Display.getDisplay(midlet).getCurrent() == null?null:(startFlag < 1?null:Display.getDisplay(midlet).getCurrent());
   }

   private void incrementStart() {
      ++startFlag;
   }

   private static int readInt2(byte[] source, int offset) {
      return (source[offset] & 255) << 24 | (source[offset + 1] & 255) << 16 | (source[offset + 2] & 255) << 8 | source[offset + 3] & 255;
   }

   // Decrypts the payload with an RC4 key derived by SHA-1, then checks its trailing SHA-1 digest.
   private byte[] decryptResource(byte[] key, byte[] payload) {
      int length = payload.length;
      if(length >= 36 && payload[0] == this.keyByte) {
         this.initSha1();
         this.sha1Update(payload, 1, 7);
         this.sha1Update(key, 0, key.length);
         this.initRc4Key(this.sha1Digest());
         byte[] plain = new byte[length - 8];
         this.rc4Crypt(payload, 8, plain, 0, length - 8);
         this.initSha1();
         this.sha1Update(payload, 0, 8);
         this.sha1Update(plain, 0, length - 28);
         byte[] digest = this.sha1Digest();

         for(int index = 0; index < 20; ++index) {
            if(digest[index] != plain[length - 28 + index]) {
               throw new IllegalArgumentException();
            }
         }

         int size = readInt2(plain, 0);
         int marker = readInt2(plain, 4);
         byte[] result = new byte[size];
         if(marker == -1) {
            System.arraycopy(plain, 8, result, 0, length - 36);
         } else {
            throw new IllegalArgumentException();
         }

         return result;
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Builds a 16-byte key from two decoded 8-character strings; any failure returns null.
    */
   private byte[] loadKeyedData() {
      try {
         byte[] key = new byte[16];
         System.arraycopy(this.decodeString("2h76>gcc").getBytes(), 0, key, 0, 8);
         System.arraycopy(this.decodeString("4aac87cb").getBytes(), 0, key, 8, 8);
         return this.decryptResource(key, data);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Filled from the bundled resource at class load, replaced by the decrypted bytes in loadAssets
    * and then cleared.
    */
   private static byte[] data = new byte[1925];
   private static String[] strings = new String[20];
   /**
    * Number of strings entries decoded so far, one per splash paint.
    */
   private int splashPage = 0;
   /**
    * Each shown splash frame adds frameInterval to elapsed until it reaches maxTime.
    */
   private int frameInterval;
   private long maxTime;
   /**
    * Static, so it also enters the verifyKey comparisons after the splash.
    */
   private static long elapsed;
   private Image splashImage;
   private static MIDlet midlet;

   static {
      // Encrypted splash payload bundled with the game.
      try {
         // A failed read is swallowed and leaves data as it was.
         InputStream stream = "".getClass().getResourceAsStream("/_bb");
         stream.read(data);
         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * The first 80 decrypted bytes become 20 big-endian ints stored as decimal strings, and the
    * rest is decoded as the splash image. If decryption returns null, the first read throws and
    * the MIDlet is destroyed.
    */
   private void loadAssets() {
      try {
         data = this.loadKeyedData();
         int offset = 0;

         for(int index = 0; index < strings.length; ++index) {
            strings[index] = (new StringBuffer()).append("").append((data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255).toString();
            offset += 4;
         }

         this.splashImage = Image.createImage(data, 80, data.length - 80);
         data = null;
         if(this.splashImage == null) {
            midlet.notifyDestroyed();
         }
      } catch (Exception e) {
         data = null;
         midlet.notifyDestroyed();
      }

   }

   /**
    * Draws black copies one pixel up, left, right and down, then the white text on top, giving an
    * outline; anchor 20 is TOP | LEFT.
    */
   private static void DrawEffect(Graphics graphics, String text, int x, int y) {
      graphics.setColor(0);
      graphics.drawString(text, x, y - 1, 20);
      graphics.drawString(text, x - 1, y, 20);
      graphics.drawString(text, x + 1, y, 20);
      graphics.drawString(text, x, y + 1, 20);
      graphics.setColor(16777215);
      graphics.drawString(text, x, y, 20);
   }

   /**
    * The MIDlet must be a CMidlet; restart runs before resume.
    */
   public void startGame() throws Exception {
      ((CMidlet)midlet).restart();
      ((CMidlet)midlet).resume();
   }

   private void tick() {
   }

   /**
    * Stores the static midlet and resets elapsed, then decrypts the splash assets, which can
    * destroy the MIDlet, and shows itself full screen. start2 must be called to begin run.
    */
   public FightCanvas(MIDlet owner) {
      this.frameInterval = 64;
      this.maxTime = 2048L;
      elapsed = 0L;
      midlet = owner;
      this.loadAssets();
      this.setFullScreenMode(true);
      Display.getDisplay(midlet).setCurrent(this);
   }

   // Shows the splash screen for maxTime milliseconds, then hands control to the MIDlet.
   public void run() {
      while(elapsed < this.maxTime) {
         if(this.isShown()) {
            long start = System.currentTimeMillis();
            this.tick();
            this.repaint();
            this.serviceRepaints();
            int spent = (int)(System.currentTimeMillis() - start);
            // elapsed grows by frameInterval per shown frame whatever the real time, so 2048 / 64
            // gives 32 frames.
            if(spent < this.frameInterval) {
               try {
                  Thread.sleep((long)(this.frameInterval - spent));
               } catch (Exception e) {
               }

               elapsed += (long)this.frameInterval;
            } else {
               elapsed += (long)this.frameInterval;
            }
         }
      }

      // Raising the flag unlocks resources and timing before the game is started; a failure to
      // start is swallowed.
      this.incrementStart();

      try {
         this.startGame();
      } catch (Exception e) {
      }

   }

   /**
    * Runs the splash loop on a new thread.
    */
   public void start2() {
      (new Thread(this)).start();
   }

   public void paint(Graphics graphics) {
      if(startFlag < 1) {
         // Decodes one strings entry in place per paint, so after 20 paints verifyKey hashes the
         // decoded text.
         if(this.splashPage < 20) {
            strings[this.splashPage] = this.decodeString(strings[this.splashPage]);
            ++this.splashPage;
         }

         graphics.setColor(0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(16777215);
         if(this.splashImage != null) {
            // Anchor 3 is HCENTER | VCENTER, which centers the image on the screen.
            graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
         }
      }

   }

   public static boolean verifyKey0() {
      // Returns true when the stored constant differs from the string's hash minus elapsed; the
      // other two methods follow the same pattern.
      return checksum17 != (long)hashName(strings[17]) - elapsed;
   }

   public static boolean verifyKey1() {
      return checksum13 != (long)hashName(strings[13]) - elapsed;
   }

   public static boolean verifyKey2() {
      return checksum15 != (long)hashName(strings[15]) - elapsed;
   }
}
