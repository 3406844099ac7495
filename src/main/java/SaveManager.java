/*
 * Persists game data in one MIDP record store as four records at fixed IDs: 1 holds sound options,
 * 2 story progress, 3 a seven-row time table, and 4 seven limit scores followed by their names.
 * initRecordStore must run on an empty store so the records are added in that order and get those
 * IDs, and each save method overwrites its record only once that ID has been allocated. Each
 * public read or write opens the store, moves bytes through Data streams over byte arrays, and
 * closes it; errors are printed and a default is returned instead of thrown. Table updates reload
 * the stored table, insert the new entry in rank order, drop the last entry and rewrite the whole
 * record. The stream fields and the limit arrays carry state between the steps of one call, so an
 * instance serves one call at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class SaveManager {

    /**
     * The four stream fields are replaced by openOutput or openInput for every record, so they
     * only pass streams from a helper to its caller.
     */
    private ByteArrayOutputStream	outputBuffer;
    private DataOutputStream		dataOutput;
    private ByteArrayInputStream	inputBuffer;
    private DataInputStream			dataInput;
    /**
     * Overwritten by openStore on every call; on success each method closes it before returning.
     */
    private RecordStore				recordStore;
    private String 					storeName = null;
    /**
     * limitScores and limitNames are parallel arrays of seven entries, filled during a limit-mode
     * update and set back to null once written; saveLimitMode reads a null limitNames as "no
     * change".
     */
    public  int[] 					limitScores = null;
    public  String[] 	 				limitNames  = null;

    public SaveManager()
    {
        storeName 				= "RussiaBox";
    }

    /**
     * Reloads the stored scores into limitScores and checks whether score is strictly above any of
     * them. Inserts keep the list in descending order, so this means above the last entry; a score
     * equal to the lowest does not qualify.
     */
    public final boolean qualifiesForLimit(int score)
    {
        limitScores = getLimitHiScores();
        for (int i = 0; i < limitScores.length; i++) {
            if (score > limitScores[i]){
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts at the first rank whose stored score is lower, so a tie ranks below the older entry.
     * Example: [50,40,30,0,0,0,0] with 35 stops at index 2 and becomes [50,40,35,30,0,0,0]. A
     * score above no entry leaves limitNames untouched.
     */
    private void addLimitScore( String name, int score )
    {
        limitScores = getLimitHiScores();
        for (int i = 0; i < limitScores.length; i++) {
            if (score > limitScores[i]){
                insertLimitEntry( i, name, score );
                break;
            }
        }
    }

    /**
     * Ranks a new row against the stored table: a larger minute ranks first, then a smaller
     * second, then a smaller stage. Returns the changed table, or null when the row ranks below
     * all seven or equals a stored row. Example: against the initial rows (0, 0, 9999999), a row
     * with minute 3 goes to index 0; a later (stage 1, minute 3, second 20) then goes ahead of (2,
     * 3, 40) because its second is smaller.
     */
    private int[][] insertTimeScore( int the_Stage, int minute, int second )
    {
        int[][] hiScores = getTimeHiScores();
        int[] newScore = { the_Stage, minute, second };
        boolean inserted = false;
        for (int i = 0; i < hiScores.length; i++) {

            // Rows with a larger minute stay ahead of the new one.
            if( minute < hiScores[i][1] )
                continue;
            if( minute == hiScores[i][1] )
            {
                if(second > hiScores[i][2])
                    continue;
                if(second == hiScores[i][2])
                {
                    if(the_Stage > hiScores[i][0])
                        continue;
                    // An identical row is already stored, so nothing is inserted and the method
                    // returns null.
                    if(the_Stage == hiScores[i][0])
                        break;
                    if(the_Stage < hiScores[i][0]){
                        hiScores = insertTimeRow( i, hiScores, newScore );
                        inserted = true;
                        break;
                    }
                }
                if(second < hiScores[i][2])
                {
                    hiScores = insertTimeRow( i, hiScores, newScore );
                    inserted = true;
                    break;
                }
            }
            // A smaller stored minute means the new row takes this place.
            if(minute > hiScores[i][1])
            {
                hiScores = insertTimeRow( i, hiScores, newScore );
                inserted = true;
                break;
            }

        }
        if( inserted )
            return hiScores;
        else
            return null;
    }

    /**
     * Reaches the three stats ints in record 2 by skipping the four header bytes, then the count
     * byte and that many NPC flags, then the four magic flags. Returns null if the read fails
     * before the array is created.
     */
    public final int[] loadLastStats()
    {
        int[] stats = null;
        recordStore = openStore();
        try
        {
            byte abyte0[] = recordStore.getRecord(2);
            openInput(abyte0);
            dataInput.skipBytes(4);
            byte flagCount = dataInput.readByte();
            dataInput.skipBytes(flagCount);
            dataInput.skipBytes(4);
            stats = new int[3];
            for(int i = 0; i < 3; i++)
                stats[i] = dataInput.readInt();

            inputBuffer.close();
            dataInput.close();
            recordStore.closeRecordStore();
            return stats;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("get item error!!");
        }
        return stats;
    }

    /**
     * Returns the byte at offset 2 of record 2, which writeStoryData fills from old_where; 0 on
     * any failure.
     */
    public final byte getLevel()
    {
        byte level = 0;
        recordStore = openStore();
        try
        {
            byte abyte0[] = recordStore.getRecord(2);
            openInput(abyte0);
            dataInput.skipBytes(2);
            level = dataInput.readByte();

            inputBuffer.close();
            dataInput.close();
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("get level error!!");
        }
        return level;
    }

    /**
     * Reads the seven ints at the start of record 4. On failure the array is still returned,
     * holding zeros for every value not yet read.
     */
    public final int[] getLimitHiScores()
    {
        int[] limitScores = new int[ 7 ];
        recordStore = openStore();
        try
        {
            byte abyte0[] = recordStore.getRecord(4);
            openInput(abyte0);
            for(byte i = 0; i < 7; i++)
                limitScores[i] = dataInput.readInt();

            inputBuffer.close();
            dataInput.close();
            recordStore.closeRecordStore();
            return limitScores;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("get limit HiScore error!!");
        }
        return limitScores;
    }

    /**
     * On failure, names not yet read stay null in the returned array.
     */
    public final String[] getLimitNames()
    {
        String limitNames[] = new String[7];
        recordStore = openStore();
        try
        {
            byte abyte0[] = recordStore.getRecord(4);
            openInput(abyte0);
            // Skips the seven four-byte scores that come before the names.
            dataInput.skipBytes(28);
            for(byte i = 0; i < 7; i++)
                limitNames[i] = dataInput.readUTF();

            inputBuffer.close();
            dataInput.close();
            recordStore.closeRecordStore();
            return limitNames;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("get limit name error!!");
        }
        return limitNames;
    }

    /**
     * Skips the header, then the NPC flag block using its stored count, and reads four booleans.
     * Returns null if reading fails before the array exists.
     */
    public final boolean[] getMagicFlags()
    {
        boolean magicFlag[] = null;
        recordStore = openStore();
        try
        {
            byte abyte0[] = recordStore.getRecord(2);
            openInput(abyte0);
            dataInput.skipBytes(4);
            byte flagCount = dataInput.readByte();
            dataInput.skipBytes(flagCount);
            magicFlag = new boolean[4];
            for(int i = 0; i < 4; i++)
                magicFlag[i] = dataInput.readBoolean();

            inputBuffer.close();
            dataInput.close();
            recordStore.closeRecordStore();
            return magicFlag;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("get magic error!!");
        }
        return magicFlag;
    }

    /**
     * Reads the count byte at offset 4 and then that many booleans. On a fresh store this gives
     * the five false flags written by initStoryMode.
     */
    public final boolean[] getNpcFlags()
    {
        boolean flags[] = null;
        recordStore = openStore();
        try
        {
            byte abyte0[] = recordStore.getRecord(2);
            openInput(abyte0);
            dataInput.skipBytes(4);
            byte flagCount = dataInput.readByte();

            flags = new boolean[flagCount];
            for(int i = 0; i < flagCount; i++)
                flags[i] = dataInput.readBoolean();

            inputBuffer.close();
            dataInput.close();
            recordStore.closeRecordStore();
            return flags;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("get npc error!!");
        }
        return flags;
    }

    /**
     * Creates the default records only when the store has never held a record, which is when the
     * next ID is 1. The init calls must run in this order so the records get IDs 1 to 4. Each init
     * opens and closes the store itself while this method still holds it open, so every open here
     * is matched by a close.
     */
    public final void initRecordStore()
    {
        recordStore = openStore();
        try
        {
            if( recordStore.getNextRecordID() == 1 )
            {
                initOption();
                initStoryMode();
                initTimeMode();
                initLimitMode();
            }
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("getRms error!!");
        }
    }

    /**
     * Returns the byte at offset 1 of record 2, the role value; 0 on failure.
     */
    public final byte getRole()
    {
        byte role = 0;
        recordStore = openStore();
        try
        {
            byte abyte0[] = recordStore.getRecord(2);
            openInput(abyte0);
            dataInput.skipBytes(1);
            role = dataInput.readByte();

            inputBuffer.close();
            dataInput.close();
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("get role error!!");
        }
        return role;
    }

    /**
     * Returns the first boolean of record 2, the is_over value written by writeStoryData; false on
     * failure.
     */
    public final boolean hasSave()
    {
        boolean saved = false;
        recordStore = openStore();
        try
        {
            byte abyte0[] = recordStore.getRecord(2);
            openInput(abyte0);
            saved = dataInput.readBoolean();

            inputBuffer.close();
            dataInput.close();
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("get save error!!");
        }
        return saved;
    }

    /**
     * Skips the volume byte of record 1 and returns the sound flag that follows; false on failure.
     */
    public final boolean getSoundOpen()
    {
        boolean soundOpen = false;
        recordStore = openStore();
        try {
            byte rmsRecord[] = recordStore.getRecord(1);
            openInput(rmsRecord);
            dataInput.readByte();
            soundOpen = dataInput.readBoolean();

            inputBuffer.close();
            dataInput.close();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("getSoundOpen error!!");
        }
        return soundOpen;
    }

    /**
     * Reads seven rows of stage, minute and second ints from record 3 in that order. On failure,
     * values not yet read stay zero.
     */
    public final int[][] getTimeHiScores()
    {
        int[][] hiScores = new int[7][3];
        recordStore = openStore();
        try
        {
            byte abyte0[] = recordStore.getRecord(3);
            openInput(abyte0);

            for(byte i = 0; i < 7; i++) {
                for(byte j = 0; j < 3; j++) {
                    hiScores[i][j] = dataInput.readInt();
                }
            }

            inputBuffer.close();
            dataInput.close();
            recordStore.closeRecordStore();
            return hiScores;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("get time HiScore error!!");
        }
        return hiScores;
    }

    /**
     * Returns the byte at offset 3 of record 2, which writeStoryData fills from cur_where; 0 on
     * failure.
     */
    public final byte getWhere()
    {
        byte where = 0;
        recordStore = openStore();
        try
        {
            byte abyte0[] = recordStore.getRecord(2);
            openInput(abyte0);
            dataInput.skipBytes(3);
            where = dataInput.readByte();

            inputBuffer.close();
            dataInput.close();
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("get where error!!");
        }
        return where;
    }

    /**
     * Adds record 4 with seven zero scores named AAAA while ID 4 is unallocated. writeLimitData
     * reads the limitScores and limitNames fields, so they are filled first and set back to null
     * afterwards, which keeps the null check in saveLimitMode meaningful.
     */
    private void initLimitMode()
    {
        recordStore = openStore();
        try
        {
            int nextId = recordStore.getNextRecordID();
            if( nextId <= 4 )
            {
                limitScores = new int[7];
                limitNames  = new String[7];
                for (int j = 0; j < limitNames.length; j++) {
                    limitNames[j] = "AAAA";
                }
                byte abyte0[] = writeLimitData();
                recordStore.addRecord(abyte0, 0, abyte0.length);
                limitScores = null;
                limitNames  = null;
            }
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("init LimitMode error!!");
        }
    }

    /**
     * Writes record 1 with volume 1 and sound on, only into an empty store so it receives ID 1.
     */
    private void initOption()
    {
        recordStore = openStore();
        try
        {
            int nextId = recordStore.getNextRecordID();
            if( nextId == 1 )
            {
                byte soundVol 		= 1;
                byte soundbuffer[] = writeOption( soundVol, true );
                recordStore.addRecord(soundbuffer, 0, soundbuffer.length);
            }
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("initOption error!!");
        }
    }

    /**
     * The default story record is not over, with zero role and positions, five NPC flags, four
     * magic flags and three stats, all false or zero. These sizes set how many NPC flags later
     * reads return.
     */
    private void initStoryMode()
    {
        recordStore = openStore();
        try
        {
            int nextId = recordStore.getNextRecordID();
            if( nextId <= 2 )
            {
                byte abyte0[] = writeStoryData( false, (byte)0, (byte)0, (byte)0, new boolean[5], new boolean[4], new int[3]);
                recordStore.addRecord(abyte0, 0, abyte0.length);
            }
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("init StoryMode error!!");
        }
    }

    /**
     * Each default row has stage 0, minute 0 and second 9999999. Under insertTimeScore's ordering,
     * any new row with a minute above 0, or with minute 0 and a smaller second, ranks ahead of
     * these.
     */
    private void initTimeMode()
    {
        recordStore = openStore();
        try
        {
            int nextId = recordStore.getNextRecordID();
            if( nextId <= 3 )
            {
                int timeScores[][] = new int[7][3];
                for(int j = 0; j < 7; j++)
                {
                    timeScores[j][2] = 9999999;
                }
                byte abyte0[] = writeTimeData( timeScores );
                recordStore.addRecord(abyte0, 0, abyte0.length);
            }
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("init TimeMode error!!");
        }
    }

    /**
     * Moves entries from index down one place, dropping the seventh, then writes the new entry at
     * index. Scores are shifted in the already loaded limitScores, while names are read fresh from
     * record 4 and shifted the same way, so both arrays stay aligned entry by entry.
     */
    private void insertLimitEntry( int index, String name, int score )
    {
        for (int i = limitScores.length-1; i >= index+1; i--)
        {
            limitScores[i] = limitScores[i-1];
        }
        limitScores[index] = score;

        limitNames = getLimitNames();
        for (int i = limitNames.length-1; i >= index+1; i--)
        {
            limitNames[i] = limitNames[i-1];
        }
        limitNames[index] = name;
    }

    /**
     * Moves row references down from the_Pos so the last row falls off, then puts newScore at
     * the_Pos. The array passed in is changed and returned.
     */
    private static int[][] insertTimeRow(int the_Pos, int hiScores[][], int newScore[])
    {
        for(int i = hiScores.length - 1; i >= the_Pos + 1; i--)
        {
            hiScores[i] = hiScores[i - 1];
        }

        hiScores[the_Pos] = newScore;
        return hiScores;
    }

    /**
     * Opens the store and creates it if absent. Returns null on failure; callers then throw on
     * their first use of it and end in their own catch with a default result.
     */
    private RecordStore openStore()
    {
        try
        {
            recordStore = RecordStore.openRecordStore(storeName, true);
        }
        catch(Exception exception)
        {
            System.out.println("RecordStore open error!!");
            return null;
        }
        return recordStore;
    }

    /**
     * Wraps a record's bytes in new streams held in the fields, which the calling reader then
     * consumes.
     */
    private void openInput( byte buffer[] )
    {
        inputBuffer	= new ByteArrayInputStream(buffer);
        dataInput 	= new DataInputStream(inputBuffer);
    }

    /**
     * Inserts the entry and rewrites record 4 only if the entry ranked and ID 4 exists. The fields
     * are reset after a successful write, so the next update starts from stored data.
     */
    public final void saveLimitMode( String name, int score )
    {
        addLimitScore( name, score );

        // limitNames is only loaded when the score was inserted.
        if(limitNames == null)
            return;

        recordStore = openStore();
        try
        {
            int nextId = recordStore.getNextRecordID();
            if( nextId >= 5 )
            {
                byte abyte0[] = writeLimitData();
                recordStore.setRecord(4, abyte0, 0, abyte0.length);
            }
            recordStore.closeRecordStore();
            limitScores = null;
            limitNames  = null;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("save limit mode error!!");
        }
    }

    /**
     * Overwrites record 1 only after ID 1 has been allocated, because setRecord needs an existing
     * ID.
     */
    public final void saveOption( byte sound_vol, boolean sound_open )
    {
        recordStore = openStore();
        try
        {
            int nextId = recordStore.getNextRecordID();
            if( nextId >= 2 )
            {
                byte soundbuffer[] = writeOption( sound_vol, sound_open );
                recordStore.setRecord(1, soundbuffer, 0, soundbuffer.length);
            }
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("saveOption error!!");
        }
    }

    /**
     * Overwrites record 2 once it exists. The arrays must follow writeStoryData's layout so the
     * fixed offsets used by the readers stay valid.
     */
    public final void saveStoryMode(boolean is_over, byte role, byte old_where, byte cur_where, boolean npcFlags[], boolean magicFlags[], int stats[])
    {
        recordStore = openStore();
        try
        {
            int nextId = recordStore.getNextRecordID();

            if( nextId >= 3 )
            {
                byte abyte0[] = writeStoryData( is_over, role, old_where, cur_where, npcFlags, magicFlags, stats );
                recordStore.setRecord(2, abyte0, 0, abyte0.length);
            }
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("save save story mode error!!");
        }
    }

    /**
     * Rewrites record 3 with the whole updated table only when the new row made it into the seven;
     * otherwise nothing is written.
     */
    public final void saveTimeMode( byte the_Stage, byte minute, int second )
    {
        int hiScores[][] = insertTimeScore( the_Stage, minute, second );
        if(hiScores == null)
            return;

        recordStore = openStore();
        try
        {
            int nextId = recordStore.getNextRecordID();
            if( nextId >= 4 )
            {
                byte abyte0[] = writeTimeData( hiScores );
                recordStore.setRecord(3, abyte0, 0, abyte0.length);
            }
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("save time mode error!!");
        }

    }

    /**
     * Writes all scores first, then all names with their two-byte length prefixes, which lets
     * getLimitNames skip 28 bytes to reach the names. Both arrays need seven entries to match the
     * readers. Returns null on IOException.
     */
    private byte[] writeLimitData()
    {
        openOutput();
        byte abyte0[] = null;
        try
        {
            for( int i = 0 ; i < limitScores.length ; i++ )
                dataOutput.writeInt( limitScores[i] );

            for( int i = 0 ; i < limitNames.length ; i++ )
                dataOutput.writeUTF( limitNames[i] );

            abyte0 = outputBuffer.toByteArray();
            outputBuffer.close();
            dataOutput.close();
            return abyte0;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            System.out.println("writeStory error!!");
        }
        return abyte0;
    }

    /**
     * Two bytes: the volume, then the sound flag; getSoundOpen depends on this order.
     */
    private byte[] writeOption( byte sound_vol, boolean sound_open )
    {
        openOutput();
        byte abyte0[] = null;
        try
        {
            dataOutput.writeByte( sound_vol );
            dataOutput.writeBoolean( sound_open );

            abyte0 = outputBuffer.toByteArray();
            outputBuffer.close();
            dataOutput.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            System.out.println("writeOption error!!");
        }
        return abyte0;
    }

    /**
     * Layout: is_over, role, old_where, cur_where, a count byte, the npcFlags values, then
     * magicFlags and stats. npcFlags' length must fit in the count byte. magicFlags needs 4 and
     * stats 3 entries, the sizes getMagicFlags and loadLastStats read back.
     */
    private byte[] writeStoryData(boolean is_over, byte role, byte old_where, byte cur_where, boolean npcFlags[], boolean magicFlags[], int stats[])
    {
        openOutput();
        byte abyte0[] = null;
        try
        {
            dataOutput.writeBoolean(is_over);
            dataOutput.writeByte(role);
            dataOutput.writeByte(old_where);
            dataOutput.writeByte(cur_where);
            byte size = (byte)npcFlags.length;
            dataOutput.writeByte(size);
            for(int i = 0; i < npcFlags.length; i++)
                dataOutput.writeBoolean(npcFlags[i]);

            for(int i = 0; i < magicFlags.length; i++)
                dataOutput.writeBoolean(magicFlags[i]);

            for(int i = 0; i < stats.length; i++)
                dataOutput.writeInt(stats[i]);

            abyte0 = outputBuffer.toByteArray();
            outputBuffer.close();
            dataOutput.close();
            return abyte0;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            System.out.println("writeStory error!!");
        }
        return abyte0;
    }

    /**
     * Starts a new buffer for each record, so bytes from an earlier write never carry over.
     */
    private void openOutput()
    {
        outputBuffer 	= new ByteArrayOutputStream();
        dataOutput 	= new DataOutputStream(outputBuffer);
    }

    /**
     * Always writes exactly seven rows of three ints, 84 bytes in all, so the table must have at
     * least seven rows of three.
     */
    private byte[] writeTimeData( int timeScores[][] )
    {
        openOutput();
        byte abyte0[] = null;
        try
        {
            for(int i = 0; i < 7; i++)
            {
                dataOutput.writeInt( timeScores[i][0] ); // the_Stage
                dataOutput.writeInt( timeScores[i][1] ); // minute
                dataOutput.writeInt( timeScores[i][2] ); // second
            }
            abyte0 = outputBuffer.toByteArray();
            outputBuffer.close();
            dataOutput.close();
            return abyte0;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            System.out.println("writeStory error!!");
        }
        return abyte0;
    }

}
