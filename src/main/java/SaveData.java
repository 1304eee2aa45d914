import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The one saved state, GameBase.party: the party, its belongings, where it stands and the story
 * flags. The save slots and the starting state ("cp" entry 30) hold it in the byte form of
 * transfer, big-endian.
 */
public class SaveData {
    public PartyMember[] members = new PartyMember[4];
    /** [slot] {item id, count}; id 0 is an empty slot. */
    public short[][] inventory = new short[0][2];
    /** Key items (ids 89 and up); 0 is an empty slot. */
    public short[] itemIds = new short[20];
    /** travelMode: 0 on foot, 1 on tiles 55-60 of the world map, 2 ship, 3 airship; layer: 1 on the indoor layer. */
    public short currentTile, mapId, travelMode, layer;
    /** coins: the menu footer's second line. */
    public int gold, coins, steps, locationId;
    /** {x, y, facing} on the world map, on any other stage, of the ship and of the airship. */
    public int[] position = new int[3], stagePos = new int[3], shipPos = new int[3], airshipPos = new int[3];
    /** itemFlags: chests already opened, by row of "cp" entry 28. */
    public boolean[] flags = new boolean[256], switches = new boolean[256], itemFlags = new boolean[256];
    /** Map returns (map id, x, y, layer); historyCount is the top index, -1 when empty. */
    public short[] history = new short[36];
    public int historyCount = -1;

    private static DataInputStream in;
    private static DataOutputStream out;

    public SaveData() {
        for (int i = 0; i < 4; i++) {
            members[i] = new PartyMember();
        }
    }

    static SaveData fromBytes(byte[] b) {
        SaveData s = new SaveData();
        in = new DataInputStream(new ByteArrayInputStream(b));
        s.transfer();
        return s;
    }

    byte[] toBytes() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in = null;
        out = new DataOutputStream(b);
        transfer();
        return b.toByteArray();
    }

    /** Reads v (when loading) or writes it (when saving) in size bytes: 1, 2 or 4. */
    static int io(int v, int size) throws IOException {
        if (in != null) {
            return size == 1 ? in.readByte() : size == 2 ? in.readShort() : in.readInt();
        }
        if (size == 1) {
            out.writeByte(v);
        } else if (size == 2) {
            out.writeShort(v);
        } else {
            out.writeInt(v);
        }
        return v;
    }

    /** A text as one length byte and its bytes. */
    static byte[] io(byte[] t) throws IOException {
        int n = io(t.length, 1);
        if (in != null) {
            t = new byte[n];
        }
        for (int i = 0; i < t.length; i++) {
            t[i] = (byte) io(t[i], 1);
        }
        return t;
    }

    /** The byte form: every field in the order below, each member as PartyMember.transfer. */
    private void transfer() {
        try {
            transferFields();
        } catch (IOException e) {
            throw new RuntimeException("bad save data: " + e);
        }
    }

    private void transferFields() throws IOException {
        for (int i = 0; i < 4; i++) {
            members[i].transfer();
        }
        int n = io(inventory.length, 1);
        if (in != null) {
            inventory = new short[n][2];
        }
        for (int i = 0; i < n; i++) {
            inventory[i][0] = (short) io(inventory[i][0], 2);
            inventory[i][1] = (short) io(inventory[i][1], 2);
        }
        for (int i = 0; i < 20; i++) {
            itemIds[i] = (short) io(itemIds[i], 2);
        }
        currentTile = (short) io(currentTile, 2);
        mapId = (short) io(mapId, 2);
        travelMode = (short) io(travelMode, 2);
        layer = (short) io(layer, 2);
        gold = io(gold, 4);
        coins = io(coins, 4);
        steps = io(steps, 4);
        locationId = io(locationId, 4);
        int[][] cells = {position, stagePos, shipPos, airshipPos};
        for (int i = 0; i < 12; i++) {
            cells[i / 3][i % 3] = io(cells[i / 3][i % 3], 4);
        }
        boolean[][] sets = {flags, switches, itemFlags};
        for (int i = 0; i < 768; i++) {
            sets[i >> 8][i & 255] = io(sets[i >> 8][i & 255] ? 1 : 0, 1) != 0;
        }
        for (int i = 0; i < 36; i++) {
            history[i] = (short) io(history[i], 2);
        }
        historyCount = io(historyCount, 4);
    }
}
