import java.util.Random;

public final class Spawner {

	public  int countdown;
    public  int elapsed;
    public  int interval;
    public  byte kind;
    public  byte value;
    public  byte[] data;
    private static final Random random = new Random();

    public final void reset(int level, byte[] data)
    {
        this.data = data;
        computeInterval( level );
        chooseKind( level );
        countdown = interval;
        value 	  = 8;
        elapsed	  = 0;
    }

    /**
     * Draws a value from 0 to 9 and returns true except on 3, 7 and 9, about 70% of the time.
     */
    private static boolean rollChance()
    {
        int chance = Math.abs(random.nextInt() % 10);
        if( chance == 3 || chance == 7 || chance == 9 )
            return false;
        else
            return true;
    }

    /**
     * Below level 12 the usual kind is 0, from 12 to 15 it is 1, and from 16 up it is 2. A failed
     * rollChance picks kind 3.
     */
    private void chooseKind(int level)
    {
        if( level < 12 ) {
            if( rollChance() )
                kind = 0;
            else
                kind = 3;
        }
        if( level > 11 && level < 16 ) {
            if( rollChance() )
                kind = 1;
            else
                kind = 3;
        }
        if( level > 15 ) {
            if( rollChance() )
                kind = 2;
            else
                kind = 3;
        }
    }

    public final boolean tryNext(byte level) {
        if (data == null) {
            return false;
        }
        if (countdown <= 0) {
            return false;
        }
        // Example at level 2: interval 1600, step 266, threshold 1440. At countdown 800, the
        // threshold drops by 144 to 1296.
        int step = interval / 6;
        int threshold = 1728 - 144 * level;
        if (countdown < 6 * step) {
            threshold -= 72 * (5 - countdown / step);
        }
        // The threshold stays above zero from level 12, and at level 10 or 11 with little time
        // left.
        threshold = Math.max(threshold, 1);
        // Picks once elapsed reaches the threshold; elapsed restarts from zero after each pick.
        if (elapsed / threshold < 1) {
            return false;
        } else {
            elapsed = 0;
            // data must hold at least one entry.
            value = data[Math.abs(random.nextInt() % data.length)];
            return true;
        }
    }

    private void computeInterval(int level)
    {
        interval = 500 * level + 600;
    }

}
