import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The game's data library is read as the program reads it: Input opens the class-path resource
 * /gamelib.0, LevelTable reads the record offsets, ObjectReader reads one record's objects.
 */
public class ResourceStreamTest {

    @Test
    public void readsARecordOfThePackThroughTheLoaderChain() throws Exception {
        Device.start();
        // The loader chain turns this name into the resource /gamelib.0.
        LevelTable table = new LevelTable(PlayField.toByteString("gamelib"));
        assertNotNull("the pack /gamelib.0 opens", table.loader.stream);
        // More than 11 offsets are needed for record 11 to exist.
        assertTrue(table.levels.length > 11);

        ObjectReader reader = new ObjectReader();
        reader.context = table;
        reader.kind = 11;                      // a font record
        // Set before load, which reads the record kind names.
        reader.state = 1;
        reader.load();
        assertTrue(reader.isLoaded());
        assertTrue(reader.size > 0);
        Sound font = (Sound) reader.values[0];
        assertEquals(3, font.type);
    }
}
