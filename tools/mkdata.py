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
    153: 'OK', 154: 'Menu', 309: 'Map', 335: 'Act',
}


def write_text():
    n = max(TEXT) + 1
    with open(os.path.join(ROOT, 'text'), 'wb') as f:
        f.write('\n'.join(TEXT.get(i, '') for i in range(n)).encode('ascii'))


# ---- the saved-state form (SaveData.transfer) ----
def member(name, cls, level, hp, stats, uses, spells, equip, now=0, status=0):
    b = bytes([len(name)]) + name.encode('ascii') + struct.pack('>h', cls)
    b += struct.pack('>10i', level, 0, now or hp, hp, status, *stats)
    for i in range(8):
        u = uses[i] if i < len(uses) else 0
        s = spells[i] if i < len(spells) else [0, 0, 0]
        b += struct.pack('>ii3b', u, u, *s)
    return b + bytes(equip)


def state(members, gold, inventory, position, ship=(0, 0, 0), craft=(0, 0, 0), flags=(), keys=()):
    b = b''.join(members)
    b += bytes([len(inventory)]) + b''.join(struct.pack('>hh', i, c) for i, c in inventory)
    b += struct.pack('>20h', *keys, *([0] * (20 - len(keys))))
    b += struct.pack('>4h', 0, 0, 0, 0)                 # currentTile, mapId, travelMode, layer
    b += struct.pack('>4i', gold, 0, 0, 0)              # gold, coins, stepCount, locationId
    b += struct.pack('>12i', *position, *position, *ship, *craft)
    b += bytes(1 if i in flags else 0 for i in range(256)) + bytes(512)
    return b + struct.pack('>36h', *([0] * 36)) + struct.pack('>i', -1)


def cls(*c):
    """Class mask of classes c and their promoted classes (bits 0-5 and 8-13)."""
    return sum(257 << i for i in c)


# items by id: name, description, price, icon (iconSprite frame); weapons (7-47) add {power,
# accuracy, class mask}, armour (48-88: body, 65 shields, 74 helmets, 81 accessories) {class mask,
# defense, evade}; 7 and 48 stand for nothing held; 89 on are key items
ITEMS = {
    1: ('Potion', 'Restores some HP of one member.', 10, 0),
    2: ('Antidote', 'Cures one member of poison.', 8, 0),
    3: ('Elixir', 'Restores all HP of one member.', 150, 0),
    7: ('-', 'No weapon.', 0, 255, (0, 0, 0)),
    8: ('Sword', 'A plain blade.', 80, 2, (6, 4, cls(0, 1))),
    9: ('Dagger', 'Short and quick.', 30, 2, (3, 8, cls(0, 1, 4, 5))),
    10: ('Staff', 'A walking staff.', 20, 2, (2, 2, cls(3, 4, 5))),
    11: ('Axe', 'Heavy and slow.', 150, 2, (9, 1, cls(0))),
    48: ('-', 'Nothing worn.', 0, 255, (0, 0, 0)),
    49: ('Cloth', 'Light clothes.', 10, 3, (cls(0, 1, 2, 3, 4, 5), 1, 1)),
    50: ('Mail', 'Chain armour.', 120, 3, (cls(0), 4, 0)),
    51: ('Robe', 'A long robe.', 50, 3, (cls(3, 4, 5), 2, 2)),
    65: ('Buckler', 'A small shield.', 40, 4, (cls(0, 1), 2, 1)),
    66: ('Kite', 'A tall shield.', 100, 4, (cls(0), 4, 0)),
    74: ('Cap', 'A leather cap.', 15, 5, (cls(0, 1, 2, 3, 4, 5), 1, 0)),
    75: ('Helm', 'An iron helm.', 90, 5, (cls(0), 3, 0)),
    81: ('Ring', 'Helps to dodge.', 200, 6, (cls(0, 1, 2, 3, 4, 5), 0, 3)),
    90: ('Bell', 'Rings in the tower.', 0, 1),
    99: ('Lamp', 'Lights a dark place.', 0, 1),
    100: ('Horn', 'Calls across the sea.', 0, 1),
    104: ('Flute', 'Plays a strange tune.', 0, 1),
}

# spells by id: name, description, {0 use (1 field only, 2 battle only), 1 target (16 one, 8 all),
# 2 power or status bits, 4 effect (7 heal, 8 cure, 15 full heal), 6 animation of set 0 ("c" 30),
# 9 class mask, 10 price}; 91-93 are items 1-3
def spell(use, target, power, effect, anim, classes=0, price=0):
    return [use, target, power, 0, effect, 0, anim, 0, 0, classes, price]


SPELLS = {
    1: ('Heal', 'Restores some HP of one member.', spell(0, 16, 12, 7, 0, cls(3, 5), 50)),
    2: ('Cure', 'Cures one member of poison.', spell(0, 16, 4, 8, 1, cls(3), 60)),
    18: ('Revive', 'Brings a fallen member back with 1 HP.', spell(0, 16, 1, 8, 2, cls(3), 300)),
    21: ('Heal All', 'Restores some HP of every member.', spell(0, 8, 10, 7, 0, cls(3), 400)),
    22: ('Exit', 'Leads the party out of a dungeon.', spell(1, 16, 0, 0, 0, cls(3, 4), 120)),
    29: ('Life', 'Brings a fallen member back with full HP.', spell(0, 16, 1, 8, 2, cls(3), 900)),
    33: ('Fire', 'Burns one enemy. Battle only.', spell(2, 16, 10, 1, 3, cls(4), 50)),
    40: ('Renew', 'Restores all HP of one member.', spell(0, 16, 0, 15, 0, cls(4, 5), 500)),
    51: ('Return', 'Takes the party back where it came from.', spell(1, 16, 0, 0, 0, cls(4), 150)),
    91: ('', '', spell(0, 16, 20, 7, 0)),
    92: ('', '', spell(0, 16, 4, 8, 1)),
    93: ('', '', spell(0, 16, 0, 15, 0)),
}


def write_tables():
    # 30: the starting state: four members on the world map, facing down
    put('cp', 30, state([
        member('Ari', 0, 1, 35, (12, 8, 6, 2, 5), (), (), (1, 17, 26, 2, 0), now=20),
        member('Bo', 1, 1, 30, (10, 7, 9, 2, 6), (), (), (2, 0, 0, 1, 0), status=4),
        member('Cai', 3, 1, 24, (6, 5, 7, 9, 5), (4, 2, 1), ([1, 2, 22], [21, 18, 0], [29, 0, 0]),
               (3, 0, 0, 3, 0)),
        member('Dee', 2, 1, 28, (9, 6, 8, 6, 5), (2, 1), ([33, 51, 0], [40, 0, 0]), (0, 0, 0, 1, 0)),
    ], 500, [(1, 5), (2, 3), (3, 1), (11, 1), (66, 1), (75, 1), (81, 1), (51, 1), (10, 1)] + [(0, 0)] * 23,
        (2, 96, 0), keys=(99, 104, 90, 100)))
    # 31: items {price, kind (1 found with its name, 2 with its own message), icon (255 none)}
    put('cp', 31, table([[ITEMS[n][2], 1 + (n > 88), ITEMS[n][3]] if n in ITEMS else [0, 0, 255] for n in range(105)]))
    # 32: weapons by id - 7 {power, accuracy, class mask}; 33: armour by id - 48 {class mask, defense, evade}
    put('cp', 32, table([ITEMS[n][4] if n in ITEMS else (0, 0, 0) for n in range(7, 48)]))
    put('cp', 33, table([ITEMS[n][4] if n in ITEMS else (0, 0, 0) for n in range(48, 89)]))
    # 34: spells, 11 columns (GameBase.skillDefs)
    put('cp', 34, table([SPELLS[n][2] if n in SPELLS else [0] * 11 for n in range(94)]))
    # 35: service prices [price column][kind]
    put('cp', 35, table([[0, 0]]))
    # 36: total experience for level n + 2
    put('cp', 36, u16(49) + b''.join(struct.pack('>I', 20 * n * (n + 1)) for n in range(1, 50)))
    # 37: formation ids, 8 per area (world areas 0-66, then the stages' areas); 255 none
    put('cp', 37, u16(67 * 8) + u16(*([255] * 67 * 8)))
    # 38: shop stock: types, variants, then five ids and their count per variant
    put('cp', 38, u16(1, 1) + u16(0, 0, 0, 0, 0, 0))


# ---- the field (issue 3 on): world map, stages, shared records, tilesets, sprites ----
def png(w, h, colour):
    """A w x h RGB PNG; colour(x, y) is a pixel's 0xRRGGBB."""
    rows = b''.join(b'\0' + b''.join(colour(x, y).to_bytes(3, 'big') for x in range(w)) for y in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def sprite(archive, n, frames, anims, colours):
    """Entries n (header) and n + 1 (PNG): frames (w, h, hotX, hotY) side by side, frame i in
    colours[i]; anims are lists of frame numbers, one per tick (Sprite.readHeader)."""
    h = max(f[1] for f in frames)
    xs, cols = [], []
    for i, f in enumerate(frames):
        xs.append(len(cols))
        cols += [colours[i]] * f[0]
    put(archive, n, u16(0, len(frames)) + b''.join(u16(x, 0, *f) for x, f in zip(xs, frames))
        + u16(len(anims)) + b''.join(u16(len(a), *a) for a in anims))
    img = png(len(cols), h, lambda x, y: cols[x])
    put(archive, n + 1, u16(len(img)) + img)


# world tiles: plains 1/2 (checkered), forest 15, hills 24, high ground 29 (walkable: tiles below
# 55 pass on foot), river 55, sea 61, mountains 66 (block on foot, like river and sea)
def world_tile(x, y):
    if not 96 <= y < 160 or 64 <= x < 224:        # one continent across the west/east edge
        return 61
    if 15 <= x <= 16 and y < 112:
        return 55
    if 4 <= x <= 13 and 103 <= y <= 104:
        return 66
    if 4 <= x <= 13 and 99 <= y <= 101:
        return 15 if x < 7 else 24 if x < 10 else 29
    return 1 + (x + y) % 2


def tile_colour(t):
    """The map view's colour of tile t's range, darker for odd ids."""
    c = (0x3fa93f if t < 15 else 0x206e30 if t < 24 else 0x9fbfbf if t < 29 else 0xffc662 if t < 34
         else 0xf0f0f0 if t < 55 else 0x42c8ff if t < 61 else 0x5a9fff if t < 66 else 0xc77f3f if t < 75
         else 0xf0f0f0)
    return dark(c) if t % 2 else c


def dark(c):
    return c - (c >> 3 & 0x1f1f1f)


def write_field():
    # "m" 0: the world, 256 columns (x) of 256 cells (y), each run of a tile as 128 + tile, length
    m = bytes(5) + u16(256)
    for x in range(256):
        m += u16(256)
        y = 0
        while y < 256:
            t, n = world_tile(x, y), 1
            while y + n < 256 and n < 255 and world_tile(x, y + n) == t:
                n += 1
            m += bytes([t]) if n == 1 else bytes([128 + t, n])
            y += n
    put('m', 0, m + u16(0, 0, 1, 0))               # no triggers, no actors, one empty entry script
    # "m" 68: shared records 0-3 walk (op 2: 0 +y, 1 -x, 2 -y, 3 +x) up, down, right, left; 4-9 empty
    recs = [bytes([2, 2]), bytes([2, 0]), bytes([2, 3]), bytes([2, 1])] + [b''] * 6
    put('m', 68, u16(len(recs)) + b''.join(u16(len(r)) + r for r in recs))
    # "cp" 26-29: no map-view markers, river rectangles or chests; stage 0's outside tile is sea
    put('cp', 26, u16(0))
    put('cp', 27, u16(0))
    put('cp', 28, u16(0))
    put('cp', 29, u16(1) + bytes([61]))
    # "ts" 0/1: tileset 0, frame 0 the whole 256x112 sheet of 16x16 tiles, 16 a row
    img = png(256, 112, lambda x, y: tile_colour(y // 16 * 16 + x // 16))
    put('ts', 0, u16(0, 1, 0, 0, 256, 112, 0, 0, 1, 1, 0))
    put('ts', 1, u16(len(img)) + img)
    # "c" 2/3 touch buttons: 0-3 pad up, down, left, right, 4-7 pressed; 8/9 square, 10/11 action
    sprite('c', 2, [(28, 28, 0, 0)] * 8 + [(40, 40, 0, 0)] * 2 + [(53, 40, 0, 0)] * 2, [[0]],
           [0x606060] * 4 + [0xa0a0a0] * 4 + [0x606060, 0xa0a0a0, 0xa0a0a0, 0x606060])
    # "c" 16/17 icons, centred on the point drawn
    sprite('c', 16, [(12, 12, 6, 6)] * 26, [[0]], [0xffff00] * 26)
    # "c" 22-27 river boat, ship, airship: anims 0-3 facing, 4-7 moving (airship 5-7 take off, land)
    for n, c in ((22, 0x8b4513), (24, 0xffffff), (26, 0xff00ff)):
        sprite('c', n, [(16, 16, 0, 0)] * 8, [[i] for i in range(8)], [c] * 8)
    # "ch" 4c+2/4c+3: class c's field sprite, anims 0-3 facing (+y, -x, -y, +x), two steps each
    for c, k in enumerate((0xff0000, 0xffa000, 0x8000ff, 0xe0e0e0)):
        sprite('ch', 4 * c + 2, [(16, 16, 0, 0)] * 8, [[2 * d, 2 * d + 1] for d in range(4)], [k, dark(k)] * 4)


# ---- the battle: monsters, formations, encounter table ----
def write_battle():
    # 39: monsters {name text, HP, attack, defense, experience, gold}
    put('cp', 39, table([
        [164, 12, 10, 2, 5, 8],        # 0
        [165, 8, 12, 1, 4, 6],         # 1
        [166, 40, 16, 4, 20, 30],      # 2
        [167, 90, 22, 6, 60, 80],      # 3
        [168, 30, 14, 3, 15, 20],      # 4 river and sea
        [169, 500, 40, 8, 0, 0],       # 5 the final battle
    ]))
    # 40: formations by id, three monsters (255 none); 8 the dungeon's scripted battle, 0x7b the last
    f = [[255] * 3] * 124
    f[0:9] = [[0, 255, 255], [0, 0, 255], [1, 0, 255], [2, 255, 255], [2, 1, 1],
              [4, 255, 255], [4, 4, 255], [3, 255, 255], [3, 2, 255]]
    f[0x7b] = [5, 255, 255]
    put('cp', 40, table(f))
    # 37: formations of world areas 0-63, river 64 and 65, sea 66, dungeon 67 (its stage header)
    t = [0, 0, 1, 1, 2, 2, 3, 4] * 64 + [5, 5, 5, 6, 5, 5, 6, 5] * 3 + [3, 3, 4, 4, 7, 7, 3, 4]
    put('cp', 37, u16(len(t)) + u16(*t))
    # "ch" 4c/4c+1: class c's battle sprite (Panel), one frame
    for c in range(4):
        sprite('ch', 4 * c, [(16, 16, 0, 0)], [[0]], [(0xff0000, 0xffa000, 0x8000ff, 0xe0e0e0)[c]])
    TEXT.update({160: 'Fight', 161: 'Run', 162: 'Won: %0 exp, %1 gold', 163: 'The party has fallen',
                 164: 'Rat', 165: 'Bat', 166: 'Wolf', 167: 'Ogre', 168: 'Eel', 169: 'Dark Lord'})


# ---- the field menu: its art, item and spell rows, texts ----
def write_menu():
    # "c" 4/5 the row cursor, 6/7 status icons (18/19 poison), 12/13 the four badges: variant t of
    # frame 0 is frame t + 1 (tint 0-3 badge won, 4 not yet)
    sprite('c', 4, [(8, 8, 0, 4)], [[0]], [0xffffff])
    sprite('c', 6, [(8, 8, 0, 0)] * 20, [[0]], [0x808080] * 18 + [0x40c040, 0x206020])
    sprite('c', 12, [(12, 12, 0, 0)] * 6, [[0]], [0x808080, 0xff4040, 0x4040ff, 0x40ff40, 0xffff40, 0x404040])
    with open(os.path.join(ROOT, 'c', '12'), 'r+b') as f:
        f.write(u16(1))
    # "c" 30/31 animation set 0 (GameBase.loadAnim(0)): 0 heal, 1 cure, 2 revive, 3 fire
    sprite('c', 30, [(24, 24, 12, 24)] * 4 + [(4, 4, 2, 14)], [[k, 4, k, 4, k, k] for k in range(4)],
           [0x40ff40, 0x40c0ff, 0xffffff, 0xff4000, 0xffff00])
    # the menu's poses on the field sprites ("ch" 4c + 2): 30 standing, 31 weak, 32 fallen, 41 cheering
    # (item info), 42 stone
    for c in range(12):
        p = os.path.join(ROOT, 'ch', str(4 * c + 2))
        if os.path.exists(p):
            with open(p, 'rb') as f:
                h = f.read()
            a = 4 + 12 * struct.unpack('>H', h[2:4])[0]
            n = struct.unpack('>H', h[a:a + 2])[0]
            poses = [[0]] * (30 - n) + [[0], [1], [2]] + [[0]] * 8 + [[0, 1], [3]]
            with open(p, 'wb') as f:
                f.write(h[:a] + u16(n + len(poses)) + h[a + 2:] + b''.join(u16(len(q), *q) for q in poses))
    for n, i in ITEMS.items():
        TEXT.update({349 + 2 * n: i[0], 350 + 2 * n: i[1]})
    for n, s in SPELLS.items():
        TEXT.update({578 + 2 * n: s[0], 579 + 2 * n: s[1]})
    TEXT.update({
        26: 'Knight', 27: 'Rogue', 28: 'Monk', 29: 'Priest', 30: 'Mage', 31: 'Bard',
        32: 'Lord', 33: 'Ranger', 34: 'Master', 35: 'Bishop', 36: 'Warlock', 37: 'Sage',
        38: 'Yes', 39: 'No', 40: 'HP', 41: 'Lv', 42: 'MP', 43: 'Coins', 44: 'Gold', 45: 'Steps', 46: 'St.',
        49: 'Items', 50: 'Magic', 104: 'Quit', 105: 'Save the game and quit?', 106: 'Puts the items in order.',
        108: 'Equip', 109: 'Status', 110: 'Order', 112: 'Exp', 113: 'Next', 114: 'Str', 115: 'Vit',
        116: 'Max', 117: 'Agi', 118: 'Mag', 119: 'Luck', 120: 'Atk', 121: 'Hit', 122: 'Def', 123: 'Eva',
        124: 'Wpn', 125: 'Shd', 126: 'Hlm', 127: 'Arm', 128: 'Acc', 129: 'Use', 130: 'Sort', 131: 'Key',
        132: 'Forget', 133: 'Forget this spell?', 134: 'Left', 135: 'Best', 136: 'Remove',
        149: 'Select', 150: 'Back', 154: 'Menu', 275: 'Options', 276: 'Help',
        277: 'Instant text', 278: 'Fast walk', 279: 'Keep spell cursor', 280: 'Auto-save', 281: 'Off', 282: 'On',
        283: 'Keys', 284: 'Arrows or 2 4 6 8 walk and move the cursor. Fire or 5 talks, searches and'
        ' chooses. The right soft key or clear goes back; on the map it opens this menu. In the menu 1 and 3'
        ' change the member. 0 shows the world map, * and # act as the soft keys.',
        285: 'Menu', 286: 'Items: choose one, then choose it again to use it or read about it, or another'
        ' to swap the two. Magic: cast or forget spells. Equip, Status and Order look after the party.'
        ' Quit saves the game and ends it.',
        287: 'Options', 288: 'Instant text shows messages at once. Fast walk doubles the speed off the'
        ' world map. Keep spell cursor leaves the spell list where it was. Auto-save saves the game on'
        ' every change of map.',
        289: 'Touch', 290: 'Tap the buttons drawn on the screen: the pad, the action button and the back'
        ' button. In a list, tap an entry to move to it and tap it again to choose it. Tap a member to'
        ' pick him.',
    })


if __name__ == '__main__':
    write_tables()
    write_field()
    write_battle()
    write_menu()
    write_text()
