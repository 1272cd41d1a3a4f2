/*
 * Abstract Scene base that stores battle state, with many fields static and so shared by every
 * instance. setState writes the state, picks a phase and, for states 0 and 1, goes through
 * tryAction, which lets actions 0 and 1 through only before tutorialDone is set. reset returns
 * instance and static fields to their defaults, and startTimer arms a delay that is ignored while
 * one is already pending.
 */
package albezo;

public abstract class Config
    implements Scene
{

    public Config()
    {
        sprite = null;
    }

    public abstract void draw();

    public abstract void update();

    public final boolean tryAction(int action)
    {
        // Before the tutorial is done, action 0 is accepted and recorded but leaves state and
        // phase alone.
        boolean flag1 = !tutorialDone && action == 0;
        if(flag1)
        {
            lastAction = action;
            return true;
        }
        // Action 1 before the tutorial ends jumps straight to state and phase 2; every other case
        // returns false.
        boolean flag3 = !tutorialDone && action == 1;
        if(flag3)
        {
            state = 2;
            lastAction = action;
            phase = 2;
            return true;
        }
        return false;
    }

    public final void setState(int newState)
    {
        // state is written before the switch, so tryAction may overwrite it afterwards.
        state = newState;
        switch(newState)
        {
        case 0: // '\0'
            tryAction(newState);
            phase = 0;
            // The BattleScene is created lazily on the first switch to state 0 and kept
            // afterwards.
            if(stage == null)
            {
                stage = new BattleScene(this);
                return;
            }
            break;

        case 1: // '\001'
            // Example: with tutorialDone false, setState(1) ends with state 2, phase 2 and
            // lastAction 1; with tutorialDone true it ends with state 1, phase 1.
            boolean flag = tryAction(newState);
            if(!flag)
            {
                phase = 1;
                return;
            }
            break;

        case 2: // '\002'
            lastAction = -1;
            phase = 2;
            break;

        default:
            break;
        }
    }

    public void reset()
    {
        // Static fields reset here as well, so this affects every instance.
        speed = 5;
        delay = 0;
        counter = 0;
        level = 0;
        timeLimit = 60;
        leftSlow = false;
        leftFlash = false;
        rightSlow = false;
        rightFlash = false;
        if(stage != null)
            stage.reset();
        startTime = 0L;
        endTime = 0L;
        paused = false;
        heroCanAct = false;
        leftAttacking = false;
        rightAttacking = false;
        leftHurt = false;
        rightHurt = false;
        rightCaught = false;
        leftCaught = false;
        x = 0;
        y = 0;
        lastAction = -1;
    }

    // Ignored while a delay is running; the delay is rounded up to an even value.
    public final void startTimer(int kind, int duration, int newSpeed)
    {
        boolean flag = delay > 0;
        if(!flag)
        {
            // A newSpeed of zero or below keeps the current speed.
            flag = newSpeed > 0;
            if(flag)
                speed = newSpeed;
            delay = duration;
            // Example: duration 5 gives delay 6; duration 4 stays 4.
            flag = delay % 2 == 0;
            if(!flag)
                delay++;
            counter = 0;
        }
    }

    public static int speed = 5;
    public int delay;
    public int counter;
    public GameScreen sprite;
    public static int level;
    public static int state = 1;
    public static int timeLimit = 60;
    public static int phase = 1;
    public static boolean leftSlow;
    public static boolean leftFlash;
    public static boolean rightSlow;
    public static boolean rightFlash;
    public BattleScene stage;
    public long startTime;
    public long endTime;
    public static boolean paused;
    public boolean heroCanAct;
    public boolean leftAttacking;
    public boolean rightAttacking;
    public boolean leftHurt;
    public boolean rightHurt;
    public boolean rightCaught;
    public boolean leftCaught;
    public int x;
    public int y;
    public static boolean advancedTutorial;
    public boolean tutorialDone;
    public static final String basicMoves[] = {
        "XX11", "XX14", "XX17", "XX02"
    };
    public static final String advancedMoves[] = {
        "XX07", "XX04", "XX21", "XX22"
    };
    public static final String basicHints[] = {
        "按一次5键普通攻击", "按2键跳跃", "按两次6键前冲", "按一次7键施放必杀一"
    };
    public static final String advancedHints[] = {
        "按一次*键施放气功波", "按0键施放超级必杀", "按两次4键急闪", "被攻击时按4键进行防御"
    };
    public static int count = 0;
    public static int lastAction = -1;

}
