/*
 * Holds one combat unit's stats and battle state, plus static tables filled once by loadData. The
 * tables are unit rows of 14 bytes per type, item rows of 10 bytes per item, and kill counts
 * indexed by type*90+item. setup derives a unit's base stats from its type row, and the getters
 * add the bonuses of its three equipped item ids. updateState applies incoming damage. findNext
 * walks a 90-entry ownership array.
 */
import java.io.DataInputStream;

public final class UnitData
{
  public int index;
  public int count;
  public int slot;
  public boolean visible = false;
  public int baseComboHits;
  public int total;
  public int bonus;
  public static int counter = 0;
  public byte state;
  public byte type;
  public int level;
  public int exp;
  public int hp;
  public int maxHp;
  public int atkBase;
  public int defBase;
  public int recoveryBase;
  public int speedBase;
  public int speed;
  public short[] equipped = new short[3];
  public int delta;
  public int posX;
  public int posY;
  public int facing;
  public int pose;
  public int animFrame;
  public int dropId;
  public int rank;
  public int kind;

  private byte idleState;

  private byte activeState;

  public static int unitTypeCount = 0;

  private static int itemTypes = 0;

  private static byte[] unitTable;

  public static int[] defeatCounts;

  public static byte[] itemStats;

  public static byte[] kills;

  public UnitData(BattleScreen screen)
  {
  }

  public final void setup(int unitType, int startLevel, boolean resetExp)
  {
    this.type = ((byte)unitType);
    this.level = (startLevel - 1);

    startLevel = this.type * 14;
    // level is still one lower here, so start level 1 adds no per-level hp; row bytes 4=10 and 9=3
    // at start level 3 give 10*5+3*2=56.
    this.maxHp = (unitTable[(startLevel + 4)] * 5 + unitTable[(startLevel + 9)] * this.level);

    // Attack is read as unsigned 0-255; the other bases keep the signed byte range.
    this.atkBase = unitTable[startLevel]; if (this.atkBase < 0) this.atkBase += 256;
    this.defBase = unitTable[(startLevel + 1)];
    this.recoveryBase = unitTable[(startLevel + 2)];
    this.speedBase = unitTable[(startLevel + 3)];

    this.hp = this.maxHp;

    this.level += 1;
    if (resetExp)
    {
      // resetExp chooses which state codes updateState later uses for living and defeated units.
      this.idleState = 18;
      this.activeState = 0;
      this.exp = 0;
    } else {
      this.idleState = 33;
      this.activeState = 17;

      startLevel = unitTable[(this.type * 14 + 5)];
      int i = unitTable[(this.type * 14 + 10)] * this.level;
      // A negative table value becomes ten times its magnitude, so -3 gives 30.
      if (startLevel < 0) startLevel = Math.abs(startLevel * 10);
      if (i < 0) i = Math.abs(i * 10);
      this.exp = (startLevel + i);

      unitType = unitTable[(this.type * 14 + 6)];
      int j = unitTable[(this.type * 14 + 11)] * this.level;
      if (unitType < 0) unitType = Math.abs(unitType * 10);
      if (j < 0) j = Math.abs(j * 10); 
    }
  }

  public final int getEquipBonus()
  {
    int i = 0;
    for (int j = 0; j < 3; j++)
    {
      i += itemStats[(this.equipped[j] * 10 + 5)];
    }
    return i;
  }

  public final int addExperience(int amount)
  {
    int i = 0;
    this.exp += amount;
    // Integer division applies; at level 2 the threshold is 2*3*2/6*10+20=40, so 45 exp gains a
    // level, then level 3 needs 80.
    while (this.exp >= (amount = this.level * (this.level + 1) * this.level / 6 * 10 + 20))
    {
      i++;
      this.level += 1;
    }
    if (i > 0)
    {
      // hp is refilled, and the hp gained is returned; -1 means no level was gained.
      amount = this.type * 14; this.maxHp += unitTable[(amount + 9)] * i;
      this.hp = this.maxHp;
      return unitTable[(amount + 9)] * i; }
    return -1;
  }

  public final void countKill()
  {
    for (int i = 0; i < 3; i++)
      if ((this.equipped[i] < 90) && (this.equipped[i] >= 0) && (kills[(this.type * 90 + this.equipped[i])] < 99))
        kills[(this.type * 90 + this.equipped[i])] = ((byte)(kills[(this.type * 90 + this.equipped[i])] + 1));
  }

  public final void updateState(int attack, int power, int mode)
  {
    // Attack 10 and power 2 give 10+6=16. delta is never positive, so hp can only fall. A mode of
    // 0 or more defends with equipped defence, a negative mode with the bare base.
    power = attack + ((power + 1 << 1));
    if (mode >= 0)
      this.delta = Math.min(getStat(1) - power, 0);
    else {
      this.delta = Math.min(this.defBase - power, 0);
    }
    this.hp += this.delta;
    // At zero hp the unit takes the defeated state chosen in setup.
    if (this.hp <= 0)
    {
      this.hp = 0;
      this.state = this.activeState;
    }
    else
    {
      this.state = this.idleState;
    }
  }

  public final void setState(byte newState)
  {
    this.state = newState;
  }

  public static void loadData(DataInputStream in)
  {
    try {
      // Stream layout: type count byte, item count byte, then the unit table, then the item table;
      // any read error is ignored.
      unitTypeCount = in.readByte();
      itemTypes = in.readByte();
      System.out.println(new StringBuffer().append("NumItem").append(itemTypes).toString());
      unitTable = new byte[unitTypeCount * 14];
      itemStats = new byte[itemTypes * 10];
      defeatCounts = new int[unitTypeCount];
      kills = new byte[270];
      in.readFully(unitTable);
      in.readFully(itemStats);
    } catch (Exception e) {
    }
  }

  public static int getKills(int item, int unitType) {
    return kills[(item + unitType * 90)];
  }

  public static int countMatches(byte[] owned, int category, int flags)
  {
    int i = 0;
    // findNext returning -1 ends the count.
    for (int j = -1; (j = findNext(j, owned, category, flags, false)) >= 0; )
    {
      i++;
    }
    return i;
  }

  /**
   * n is zero-based: 0 returns the first match and 2 the third, or -1 if there are fewer.
   */
  public static int indexOfNth(byte[] owned, int category, int flags, int n)
  {
    int i = -1;
    do
    {
      n--;

      i = findNext(i, owned, category, flags, false);
    }while (n >= 0);
    return i;
  }

  public final int getStat(int stat)
  {
    int i = 0;
    for (int j = 0; j < 3; j++)
    {
      i += itemStats[(this.equipped[j] * 10 + 2 + stat)];
    }
    // Kills of the item in slot stat raise the bonus by that percent; bonus 20 with 15 kills gives
    // 23.
    i += i * getKills(this.equipped[stat], this.type) / 100;
    switch (stat)
    {
    case 0:
      return this.atkBase + i;
    case 1:
      return this.defBase + i;
    case 2:
      return this.recoveryBase + i;
    }
    // Other stat numbers return just the item bonus.
    return i;
  }

  public final int getComboHits()
  {
    int i = 0;
    for (int j = 0; j < 3; j++)
    {
      i += itemStats[(this.equipped[j] * 10 + 6)];
    }
    return this.baseComboHits + i;
  }

  public final int getSpeedTotal()
  {
    int i = 0;
    for (int j = 0; j < 3; j++)
    {
      i += itemStats[(this.equipped[j] * 10 + 5)];
    }
    return this.speedBase + i;
  }

  // returns the next owned item after start matching the category and flags (category < 0 matches any), or -1
  public static int findNext(int start, byte[] owned, int category, int flags, boolean flag)
  {
    int i = start;
    do
    {
      // An owned entry has a positive count; flags match only when all requested bits are set in
      // row byte 1, so flags 0 accepts any.
      if (++i >= 90)
        return -1;
    } while ((start != i) && ((owned[i] <= 0) || ((category >= 0) && ((itemStats[(i * 10 + 0)] != category) || ((itemStats[(i * 10 + 1)] & flags) != flags)))));
    return i;
  }
}
