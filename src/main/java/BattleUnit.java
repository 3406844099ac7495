/**
 * Holds one unit's kind, a flags array it keeps by reference, and its hit points, energy and
 * counters. init must run before pickSlot. pickSlot returns slot 1 for position 2 or slot 2 for
 * position 3 when that flag is false, and -1 otherwise.
 */
public final class BattleUnit
{
	public byte         kind;
	public boolean[]    flags = null;
	public byte         state;
    public int          maxHp;
	public int          hp;
	public int          energy;
	public int          elapsed;	

	public final void init(final byte kind, final boolean[] flags)
	{
		this.kind = kind;
		this.flags = flags;
		state = 0;
		maxHp = 500;
      	hp  = maxHp;	
		energy = 250;
		elapsed = 0;
	}

	/**
	 * 选择空闲Slot
	 */
	public final byte pickSlot(final int position)
	{
        if (position == 2) {
            if (!flags[1]) {
                return 1;
            }
        } else if (position == 3) {
            if (!flags[2]) {
                return 2;
            }
        }		
		return -1;
	}
}
