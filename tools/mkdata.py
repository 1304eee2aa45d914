#!/usr/bin/env python3
"""Writes the game's data under src/main/resources: the text table and the archive entries
(one file per entry, big-endian u16 sizes), with blank one-colour placeholder art.
Run from anywhere: python3 tools/mkdata.py"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
os.makedirs(ROOT, exist_ok=True)


def u16(*v):
    return b''.join(struct.pack('>H', x & 0xffff) for x in v)


def put(archive, n, data):
    d = os.path.join(ROOT, archive)
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, str(n)), 'wb') as f:
        f.write(data)


def table(rows):
    """rows, cols, then the values row by row (GameBase.table)."""
    return u16(len(rows), len(rows[0])) + b''.join(u16(*r) for r in rows)


# ---- text: line n is text id n ----
TEXT = {
    0: 'Quest',
}


def write_text():
    n = max(TEXT) + 1
    with open(os.path.join(ROOT, 'text'), 'wb') as f:
        f.write('\n'.join(TEXT.get(i, '') for i in range(n)).encode('ascii'))


# ---- the saved-state form (SaveData.transfer) ----
def member(name, cls, level, hp, stats, uses, spells, equip):
    b = bytes([len(name)]) + name.encode('ascii') + struct.pack('>h', cls)
    b += struct.pack('>10i', level, 0, hp, hp, 0, *stats)
    for i in range(8):
        u = uses[i] if i < len(uses) else 0
        s = spells[i] if i < len(spells) else [0, 0, 0]
        b += struct.pack('>ii3b', u, u, *s)
    return b + bytes(equip)


def state(members, gold, inventory, position, ship=(0, 0, 0), craft=(0, 0, 0), flags=()):
    b = b''.join(members)
    b += bytes([len(inventory)]) + b''.join(struct.pack('>hh', i, c) for i, c in inventory)
    b += struct.pack('>20h', *([0] * 20))
    b += struct.pack('>4h', 0, 0, 0, 0)                 # currentTile, mapId, travelMode, layer
    b += struct.pack('>4i', gold, 0, 0, 0)              # gold, coins, stepCount, locationId
    b += struct.pack('>12i', *position, *position, *ship, *craft)
    b += bytes(1 if i in flags else 0 for i in range(256)) + bytes(512)
    return b + struct.pack('>36h', *([0] * 36)) + struct.pack('>i', -1)


def write_tables():
    # 30: the starting state: four members on the world map, facing down
    put('cp', 30, state([
        member('Ari', 0, 1, 35, (12, 8, 6, 2, 5), (), (), (1, 0, 0, 0, 0)),
        member('Bo', 1, 1, 30, (10, 7, 9, 2, 6), (), (), (1, 0, 0, 0, 0)),
        member('Cai', 2, 1, 24, (6, 5, 7, 9, 5), (3,), ([1, 0, 0],), (0, 0, 0, 0, 0)),
        member('Dee', 3, 1, 22, (5, 4, 7, 10, 6), (3,), ([2, 0, 0],), (0, 0, 0, 0, 0)),
    ], 500, [(1, 5), (2, 2)], (128, 128, 1)))
    # 31: items {price, kind (1 key item, 2 boss item), icon (255 none)}
    put('cp', 31, table([[0, 0, 255]] * 100))
    # 32: weapons by id - 7 {power, accuracy, class mask}; 33: armour by id - 48 {class mask, defense, evade}
    put('cp', 32, table([[0, 0, 0]] * 41))
    put('cp', 33, table([[0, 0, 0]] * 41))
    # 34: spells, 11 columns (GameBase.skillDefs)
    put('cp', 34, table([[0] * 11] * 94))
    # 35: service prices [price column][kind]
    put('cp', 35, table([[0, 0]]))
    # 36: total experience for level n + 2
    put('cp', 36, u16(49) + b''.join(struct.pack('>I', 20 * n * (n + 1)) for n in range(1, 50)))
    # 37: formation ids, 8 per area (world areas 0-66, then the stages' areas); 255 none
    put('cp', 37, u16(67 * 8) + u16(*([255] * 67 * 8)))
    # 38: shop stock: types, variants, then five ids and their count per variant
    put('cp', 38, u16(1, 1) + u16(0, 0, 0, 0, 0, 0))


if __name__ == '__main__':
    write_text()
    write_tables()
