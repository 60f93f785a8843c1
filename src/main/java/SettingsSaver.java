/**
 * Writes three groups of game settings into numbered entries of a record store: entry 0 holds the
 * sound and language choices, entry 1 the board progress and entry 2 the state flags. The
 * constructor makes two stores with the same three buffers, sized 18, 180 and 10, named from "a"
 * plus 1 or 2. saveSettings writes only to writeStore. Each case marks its entry with
 * setFlag(true) after its writes, and any other type writes nothing.
 */
public final class SettingsSaver
{
    public RmsEntryStore readStore;
    public RmsEntryStore writeStore;

    private ByteStream[] createBuffers()
    {
        return new ByteStream[] { 
            new ByteStream(18), new ByteStream(180), new ByteStream(10)
        };
    }

    public SettingsSaver()
    {
        NullTerminatedString emptyName = new NullTerminatedString();
        NullTerminatedString storeName = new NullTerminatedString(emptyName.concat(PlayField.toByteString("a").bytes));
        this.writeStore = new RmsEntryStore(storeName.concat(new NullTerminatedString(1).bytes), createBuffers(), 3);
        this.readStore = new RmsEntryStore(storeName.concat(new NullTerminatedString(2).bytes), createBuffers(), 3);
    }

    public final void saveSettings(int type)
    {
        RmsEntryStore store = this.writeStore;
        GameController controller = PlayField.registry.current;
        switch(type)
        {
        case 1:
            {
                BoardState progress = controller.gameState.progress;
                ByteStream out = store.getEntry(1);
                // The write order is the layout of entry 1, so reordering, adding or removing a
                // write changes the stored format.
                out.write(progress.cellMask);
                out.write(progress.seenMask);
                out.write(progress.stage);
                // Booleans are stored as one byte, 1 for true and 0 for false.
                if(progress.ready)
                    out.write((byte)1);
                else
                    out.write((byte)0);
                out.write(progress.percent);
                out.write(progress.sum);
                if(progress.finished)
                    out.write((byte)1);
                else
                    out.write((byte)0);
                if(progress.full)
                    out.write((byte)1);
                else
                    out.write((byte)0);
                if(progress.done)
                    out.write((byte)1);
                else
                    out.write((byte)0);
                // The parameter is reused as the loop index; the switch has already picked this
                // case, which returns after the loops.
                for(type = 0; type < 14; type++)
                {
                    if(progress.wasSet[type])
                        out.write((byte)1);
                    else
                        out.write((byte)0);
                    // The cast keeps only the low 8 bits of each score, so 300 is stored as 44.
                    out.write((byte)progress.bestScores[type]);
                }

                // 32 records follow, each a best value, a max score and a cell flag byte.
                for(type = 0; type < 32; type++)
                {
                    out.write(progress.bestValues[type]);
                    out.write(progress.maxScores[type]);
                    if(progress.cellFlags[type])
                        out.write((byte)1);
                    else
                        out.write((byte)0);
                }

                out.setFlag(true);
                return;
            }
        case 2:

        {
            StateFlags flags = controller.gameState.stateFlags;
            ByteStream out = store.getEntry(2);
            // Entry 2 takes rate, speed, count, mask and mode in that order, then the rightDone
            // and enabled bytes; leftDone and selection are not saved.
            out.write(flags.rate);
            out.write(flags.speed);
            out.write(flags.count);
            out.write(flags.mask);
            out.write(flags.mode);
            if(flags.rightDone)
                out.write((byte)1);
            else
                out.write((byte)0);
            if(flags.enabled)
                out.write((byte)1);
            else
                out.write((byte)0);
            out.setFlag(true);
            return;
        }
        case 0:
        {
            ByteStream out = store.getEntry(0);
            boolean soundOn = controller.gameState.sound.enabled;
            int language = SettingsAccess.getLanguage();
            int chosenLanguage = controller.gameState.languages.chosenLanguage;
            if(soundOn)
                out.write((byte)1);
            else
                out.write((byte)0);
            out.write(language);
            out.write(chosenLanguage);
            out.setFlag(true);
            return;
        }
        default:
            break;
        }
    }
}
