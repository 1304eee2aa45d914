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
    b += struct.pack('>4i', gold, 0, 0, 0)              # gold, coins, steps, locationId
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
    4: ('Bedroll', 'A rest on the world map: 30 HP for all, then save.', 40, 0),
    5: ('Tent', 'A rest on the world map: 60 HP for all, then save.', 90, 0),
    6: ('Cabin', 'A rest on the world map: all HP and spells, then save.', 300, 0),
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
    95: ('Charm', 'Brings luck. The curio shop sells only one.', 300, 1),
    99: ('Lamp', 'Lights a dark place.', 0, 1),
    100: ('Horn', 'Calls across the sea.', 0, 1),
    104: ('Flute', 'Plays a strange tune.', 0, 1),
}

# spells by id (level (id - 1) % 32 / 4 + 1, as GameScreen.tryPlaceCard places them; the code names
# 18 revive, 21 its animation mirrored, 22 exit, 29 full revive, 51 return): name, description, {0 use
# (1 field only, 2 battle only), 1 target (16 one, 8 all), 2 power or status bits, 4 effect (7 heal,
# 8 cure, 15 full heal), 6 animation of set 0 ("c" 30), 9 class mask, 10 price}; 91-93 are items 1-3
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


def learnt(*ids):
    """A member's 8 spell levels of 3 slots, each spell at its level as the spell shop places it."""
    rows = [[] for _ in range(8)]
    for i in ids:
        rows[(i - 1) % 32 // 4].append(i)
    return [r + [0] * (3 - len(r)) for r in rows]


def write_tables():
    # 30: the starting state: four members on the world map, facing down
    put('cp', 30, state([
        member('Ari', 0, 1, 35, (12, 8, 6, 2, 5), (), (), (1, 17, 26, 2, 0), now=20),
        member('Bo', 1, 1, 30, (10, 7, 9, 2, 6), (), (), (2, 0, 0, 1, 0), status=4),
        member('Cai', 3, 1, 24, (6, 5, 7, 9, 5), (4, 0, 0, 0, 1, 2, 0, 1), learnt(1, 2, 18, 22, 29),
               (3, 0, 0, 3, 0)),
        member('Dee', 2, 1, 28, (9, 6, 8, 6, 5), (2, 1, 0, 0, 1), learnt(33, 40, 51), (0, 0, 0, 1, 0)),
    ], 500, [(1, 5), (2, 3), (3, 1), (11, 1), (66, 1), (75, 1), (81, 1), (51, 1), (10, 1)] + [(0, 0)] * 3
        + [(4, 2), (5, 1), (6, 1)] + [(0, 0)] * 17,
        (2, 96, 0), ship=(4, 95, 0), craft=(3, 98, 0), keys=(99, 104, 90, 100)))
    # 31: items {price, kind (1 found with its name, 2 with its own message), icon (255 none)}
    put('cp', 31, table([[ITEMS[n][2], 1 + (n > 88), ITEMS[n][3]] if n in ITEMS else [0, 0, 255] for n in range(105)]))
    # 32: weapons by id - 7 {power, accuracy, class mask}; 33: armour by id - 48 {class mask, defense, evade}
    put('cp', 32, table([ITEMS[n][4] if n in ITEMS else (0, 0, 0) for n in range(7, 48)]))
    put('cp', 33, table([ITEMS[n][4] if n in ITEMS else (0, 0, 0) for n in range(48, 89)]))
    # 34: spells, 11 columns (GameBase.skillDefs)
    put('cp', 34, table([SPELLS[n][2] if n in SPELLS else [0] * 11 for n in range(94)]))
    # 35: service prices [price column][kind]
    put('cp', 35, table([[20, 100]]))
    # 36: total experience for level n + 2
    put('cp', 36, u16(49) + b''.join(struct.pack('>I', 20 * n * (n + 1)) for n in range(1, 50)))
    # 37: formation ids, 8 per area (world areas 0-66, then the stages' areas); 255 none
    put('cp', 37, u16(67 * 8) + u16(*([255] * 67 * 8)))
    # 38: shop stock: types, variants, then five ids and their count per variant (the white magic
    # shop, type 3, sells Heal All, which Cai lacks)
    put('cp', 38, u16(6, 2) + u16(9, 8, 11, 10, 0, 4, 9, 10, 0, 0, 0, 2, 49, 50, 65, 74, 75, 5, 49, 51, 0, 0, 0, 2, 1, 2, 3, 0, 0, 3,
                                  1, 2, 0, 0, 0, 2, 1, 2, 18, 21, 0, 4, 2, 22, 0, 0, 0, 2, 33, 51, 0, 0, 0, 2, 33, 51, 0, 0, 0, 2,
                                  95, 1, 0, 0, 0, 2, 1, 3, 0, 0, 0, 2))


# ---- the field: world map, stages, shared records, tilesets, sprites ----
def png(w, h, colour):
    """A w x h RGB PNG; colour(x, y) is a pixel's 0xRRGGBB."""
    rows = b''.join(b'\0' + b''.join(colour(x, y).to_bytes(3, 'big') for x in range(w)) for y in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def sprite(archive, n, frames, anims, colours, tints=()):
    """Entries n (header) and n + 1 (PNG): frames (w, h, hotX, hotY) side by side, frame i in
    colours[i]; anims are lists of frame numbers, one per tick (Sprite.readHeader). Tint t (the
    sprite's variant t) draws frame i + (t + 1) * len(frames): a copy of frame i in tints[t]."""
    stride = len(frames) if tints else 0
    colours = list(colours[:len(frames)]) + [c for c in tints for _ in frames]
    frames = list(frames) * (1 + len(tints))
    h = max(f[1] for f in frames)
    xs, cols = [], []
    for i, f in enumerate(frames):
        xs.append(len(cols))
        cols += [colours[i]] * f[0]
    put(archive, n, u16(stride, len(frames)) + b''.join(u16(x, 0, *f) for x, f in zip(xs, frames))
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


# the leader's flash after a step (GameScreen.updateTransition 8) draws the leader's field sprite with
# tint 1 (poison), 2 (the damage floor of stages 28-33) or 3 (that of stages 39-43); tint 0 only
# fills its place
LEADER_TINTS = (0x202020, 0x00a000, 0xffff00, 0x00ffff)


def write_field():
    # "m" 0: the world, 256 columns (x) of 256 cells (y), each run of a tile as 128 + tile, length
    # (WORLD_TILES overrides world_tile; then the triggers of WORLD_TRIGGERS, no actors, the scripts)
    m = bytes(5) + u16(256)
    for x in range(256):
        m += u16(256) + runs([WORLD_TILES.get((x, y), world_tile(x, y)) for y in range(256)])
    put('m', 0, m + records(WORLD_ENTRY, WORLD_TRIGGERS, []))
    # "m" 68: shared records 0-3 walk (op 2: 0 +y, 1 -x, 2 -y, 3 +x) up, down, right, left; 4-9 SHARED
    recs = [bytes([2, 2]), bytes([2, 0]), bytes([2, 3]), bytes([2, 1])] + [script(SHARED.get(i, [])) for i in range(4, 10)]
    put('m', 68, u16(len(recs)) + b''.join(u16(len(r)) + r for r in recs))
    # "cp" 26/27: the map view's markers (x, y: the town, the cave), no river rectangles
    put('cp', 26, u16(2) + bytes([5, 96, 8, 97]))
    put('cp', 27, u16(0))
    # "ts" 0/1: tileset 0, frame 0 the whole 256x112 sheet of 16x16 tiles, 16 a row
    img = png(256, 112, lambda x, y: tile_colour(y // 16 * 16 + x // 16))
    put('ts', 0, u16(0, 1, 0, 0, 256, 112, 0, 0, 1, 1, 0))
    put('ts', 1, u16(len(img)) + img)
    # "c" 2/3 touch buttons: 0-3 pad up, down, left, right, 4-7 pressed; 8/9 square, 10/11 action
    sprite('c', 2, [(28, 28, 0, 0)] * 8 + [(40, 40, 0, 0)] * 2 + [(53, 40, 0, 0)] * 2, [[0]],
           [0x606060] * 4 + [0xa0a0a0] * 4 + [0x606060, 0xa0a0a0, 0xa0a0a0, 0x606060])
    # "c" 16/17 icons, centred on the point drawn
    sprite('c', 16, [(12, 12, 6, 6)] * 26, [[0]], [0xffff00] * 26)
    # "c" 22-27 river boat, ship, airship: anims 0-3 facing, 4-7 moving (airship 4 parked, 5 take
    # off, 6 land, 7 refused landing, 8 ticks each)
    for n, c in ((22, 0x8b4513), (24, 0xffffff), (26, 0xff00ff)):
        sprite('c', n, [(16, 16, 0, 0)] * 8, [[i] * (8 if n == 26 and i > 4 else 1) for i in range(8)], [c] * 8)
    # "ch" 4c+2/4c+3: class c's field sprite, anims 0-3 facing (+y, -x, -y, +x), two steps each;
    # tinted frames (LEADER_TINTS) for the leader's flash
    for c, k in enumerate((0xff0000, 0xffa000, 0x8000ff, 0xe0e0e0)):
        sprite('ch', 4 * c + 2, [(16, 16, 0, 0)] * 8, [[2 * d, 2 * d + 1] for d in range(4)], [k, dark(k)] * 4,
               LEADER_TINTS)


# ---- field events: scripts, world-map triggers, stages, chests ----
# To add (from a writer called in __main__ before write_field):
#  - a world-map trigger: WORLD_TRIGGERS.append((x, y, [ops])); a tile: WORLD_TILES[(x, y)] = t
#    (stage 0 has no actors; WORLD_ENTRY runs on every arrival on the world map)
#  - an actor with a talk script: STAGES[1]['actors'].append(actor(x, y, [('say', text)], kind=0))
#    (its number is its place in the list: ops 18/19/22 name it)
#  - a stage: STAGES[n] = stage(rows, head=(tileset mode, variant A, variant B, terrain, encounter
#    area or -1), outside=tile, triggers=[(x, y, [ops])], actors=[...], entry=[ops]); rows are strings
#    (one a y row, one character a cell, LEGEND); 0 cells and the 24-cell border take `outside`
#  - a chest: CHESTS[row] = (stage, x, y, item, value) (rows of "cp" 28; GameScreen.groups links rows)
# Town stage 1: free cells for more actors on rows y 6-10, x 2-13 (the party enters at (7, 10)).
# A script is a list of op tuples, assembled by script():
#   ('wait', n) 1 | ('step', d) 2 the party steps (d 0 +y, 1 -x, 2 -y, 3 +x) | ('nop',) 3 |
#   ('face', d) 4 | ('go', stage, x, y, d) 6 change map | ('battle', terrain, formation) 7 |
#   ('shop', type, variant) 8 | ('inn', kind, column) 9 | ('say', text) 10 | ('say2', text) 34 (+766) |
#   ('push', v) 11 literal | ('get', sel, *index) 11 (sel 14 flag i, 4 gold, 8 map, 16 tile x y) |
#   ('put', sel, *index) 12 pop and store (same selectors) | ('setflag', i) push 1, put 14 i |
#   ('calc', k) 13 pop r, pop l (0 +, 1 l-r, 2 *, 3 /, 4 ==, 5 !=) | ('jumpif', label) 14 pop, jump if
#   not 0 | ('jump', label) 15 | ('label', name) a place | ('end',) 16 | ('show', actor) 18 |
#   ('hide', actor) 19 | ('walk', actor, d) 22 | ('music', n) 23 | ('sound', n) 24 | ('exit',) 25 |
#   ('flash', r, g, b) 29 | ('pause', n) 31
OPS = dict(wait=1, step=2, nop=3, face=4, go=6, battle=7, shop=8, inn=9, say=10, push=11, get=11, put=12,
           calc=13, jumpif=14, jump=15, end=16, show=18, hide=19, walk=22, music=23, sound=24, exit=25,
           flash=29, pause=31, say2=34)


def script(ops):
    out, labels, jumps = b'', {}, []
    for name, *a in ops:
        if name == 'label':
            labels[a[0]] = len(out)
        elif name == 'setflag':
            out += bytes([11, 1, 0, 1, 12, 14, a[0]])
        elif name in ('jump', 'jumpif'):
            jumps.append((len(out) + 1, a[0]))
            out += bytes([OPS[name], 0, 0])
        elif name in ('wait', 'say', 'say2'):
            out += bytes([OPS[name]]) + u16(a[0])
        elif name == 'push':
            out += bytes([11, 1]) + struct.pack('>h', a[0])
        else:
            out += bytes([OPS[name]] + ([0] if name == 'get' else []) + [v & 255 for v in a])
    for at, label in jumps:
        out = out[:at] + u16(labels[label]) + out[at + 2:]
    return out


def runs(cells):
    """One column's cells, each run of a tile as 128 + tile, length."""
    b, y = b'', 0
    while y < len(cells):
        n = 1
        while y + n < len(cells) and n < 255 and cells[y + n] == cells[y]:
            n += 1
        b += bytes([cells[y]]) if n == 1 else bytes([128 + cells[y], n])
        y += n
    return b


def records(entry, triggers, actors):
    """Triggers (x, y, r), actors (8 bytes), then the scripts: entry, triggers', actors'."""
    recs = [script(entry)] + [script(t[2]) for t in triggers] + [script(a[2]) for a in actors]
    b = u16(len(triggers)) + b''.join(bytes([x, y, r]) for r, (x, y, _) in enumerate(triggers))
    b += u16(len(actors)) + b''.join(bytes([x, y, i, face, kind & 255, frame, speed, indoor])
                                     for i, (x, y, _, kind, face, speed, frame, indoor) in enumerate(actors))
    return b + u16(len(recs)) + b''.join(u16(len(r)) + r for r in recs)


def actor(x, y, ops, kind=0, face=0, speed=0, frame=0, indoor=0):
    """kind: "np" sprite 2k/2k+1 (-1 none); face 0 +y, 1 -x, 2 -y, 3 +x; speed 0 stands, 1 wanders
    slowly; indoor 1: drawn only on the indoor layer."""
    return (x, y, ops, kind, face, speed, frame, indoor)


def stage(rows, head=(2, 0, 0, 0, -1), outside=70, triggers=(), actors=(), entry=()):
    return dict(rows=rows, head=head, outside=outside, triggers=list(triggers), actors=list(actors),
                entry=list(entry))


# stage tiles: floor 1, damage floor 4, doors 13/14 (tileset modes above 1), chest 45 (opened 46),
# wall 70 (tiles from 32 on block off the world map)
LEGEND = {'.': 1, ',': 2, '~': 4, 'D': 13, 'C': 45, '#': 70, ' ': 0}
WORLD_TILES = {}
WORLD_TRIGGERS = []
WORLD_ENTRY = []
SHARED = {}        # shared records ("m" 68) 4-9: 4 return, 5 exit, 6 class upgrade, 7, 8 chest open, 9 tile 80
STAGES = {}
CHESTS = {}


def write_events():
    # the town, stage 1, entered from (5, 96) on the world map; its exit (7, 11) leads back to (5, 97)
    WORLD_TILES[(5, 96)] = 40
    WORLD_TRIGGERS.append((5, 96, [('go', 1, 7, 10, 2)]))
    STAGES[1] = stage([
        '################',
        '#..............#',
        '#.####...#####.#',
        '#.#CC#...#C.C#.#',
        '#.#..#...#...#.#',
        '#.#D##...##D##.#',
        '#..............#',
        '#..............#',
        '#..............#',
        '#..............#',
        '#..............#',
        '#######.########',
    ], triggers=[(7, 11, [('go', 0, 5, 97, 0)])], actors=[
        actor(2, 7, [('say', 200)]),
        actor(10, 8, [('say', 201)], kind=1, speed=1),
        # 2: before flag 60 (set by 3) text 202, after it 203
        actor(12, 6, [('get', 14, 60), ('push', 0), ('calc', 4), ('jumpif', 'before'), ('say', 203),
                      ('jump', 'end'), ('label', 'before'), ('say', 202), ('label', 'end')], kind=2),
        actor(5, 8, [('say', 204), ('setflag', 60), ('walk', 3, 1), ('walk', 3, 3)], kind=2),
        actor(9, 9, [('say', 205), ('hide', 4), ('walk', 4, 1), ('wait', 15), ('show', 4)], kind=3),
        actor(12, 9, [('say', 206), ('setflag', 27)], kind=0),      # the class upgrade
    ])
    # chests: 0 an item, 1 gold (item 0), 100 with 107 a linked group (GameScreen.groups)
    CHESTS.update({0: (1, 3, 3, 1, -1), 1: (1, 4, 3, 0, 50), 100: (1, 10, 3, 9, -1), 107: (1, 12, 3, 3, -1)})
    # the dungeon, stage 28 (tile 4 hurts), from (8, 97); its exit (1, 1) leads back to (8, 98);
    # encounter area 67; the actor at (7, 4) starts battle formation 8
    WORLD_TILES[(8, 97)] = 40
    WORLD_TRIGGERS.append((8, 97, [('go', 28, 2, 1, 3)]))
    STAGES[28] = stage([
        '##########',
        '#........#',
        '#.~~~~~..#',
        '#........#',
        '#....#...#',
        '#........#',
        '##########',
    ], head=(1, 0, 0, 0, 67), triggers=[(1, 1, [('go', 0, 8, 98, 0)])],
        actors=[actor(7, 4, [('say', 209), ('battle', 0, 8), ('flash', 255, 255, 255), ('say', 210)], kind=3)])
    # shared records: 4 back to the map before (bytes 2-4 set by the game), 5 out to the world map,
    # 6 after the class upgrade, 8 an opened chest
    SHARED.update({4: [('nop',), ('go', 0, 0, 0, 0)], 5: [('go', 0, 0, 0, 0)], 6: [('say', 207)], 8: [('say', 55)]})
    # "ts" 2-5: tilesets 1 and 2 (a second layer), "np" 2k/2k+1: actor kinds 0-3, four facings
    img = png(256, 112, lambda x, y: stage_colour(y // 16 * 16 + x // 16))
    for m in (1, 2):
        put('ts', 2 * m, u16(0, 1, 0, 0, 256, 112, 0, 0, 1, 1, 0))
        put('ts', 2 * m + 1, u16(len(img)) + img)
    for k, c in enumerate((0x4040ff, 0x40ffff, 0xffff40, 0xff40ff)):
        sprite('np', 2 * k, [(16, 16, 0, 0)] * 4, [[d] for d in range(4)], [c, dark(c), c, dark(c)])
    # "ch" 4c-4c+3 of the upgraded classes 6-11: the battle sprite, the field sprite
    for c in range(6, 12):
        k = (0xff6060, 0xffc060, 0xc060ff, 0xffffff, 0x60c0ff, 0x60ff60)[c - 6]
        sprite('ch', 4 * c, [(16, 16, 0, 0)], [[0]], [k])
        sprite('ch', 4 * c + 2, [(16, 16, 0, 0)] * 8, [[2 * d, 2 * d + 1] for d in range(4)], [k, dark(k)] * 4,
               LEADER_TINTS)
    TEXT.update({
        54: 'Found the %6!', 55: 'It is empty.', 56: 'Found an item!', 57: 'Found a treasure!',
        58: 'Found %3 gold!', 59: 'You cannot carry any more.',
        200: 'Welcome to the town by the sea.%nThe road east leads to an old cave.%cMind the red floor in'
             ' there: it burns your feet.%nA poisoned friend weakens with every step.',
        201: 'I never stand still for long.', 202: 'The guard has not spoken to you yet?',
        203: 'So the guard let you through.', 204: 'Go on, traveller.', 205: 'Meow!',
        206: 'Let me wake the power that sleeps in you.', 207: 'The party has grown stronger!',
        209: 'Who goes there?', 210: 'You fight well. Pass, then.',
    })


# ---- key items: their places and the events GameScreen.processInput runs ----
def write_key_items():
    # from (20, 100), (22, 100), (24, 100) on the world map: stages 3 (the Lamp beside the altar at
    # (19, 20)), 9 (the Flute: x 36-50, y 4-18 runs record 26; elsewhere shared record 7 shows actor
    # 13) and 21 (the Bell at (21, 18)); the Horn in x 214-224, y 228-235 runs world record 34: an
    # island of coast (tiles 5/6, where the ship lands) at x 218-221, y 230-232. A record's number is
    # its place (entry, triggers, actors): fillers on the exit cell, shadowed by the exit listed
    # first, bring each event to its number
    def room(w, h, n, event, x, actors=(), entry=()):
        exit = (2, 0, [('go', 0, x, 101, 0)])
        return stage(['##.' + '#' * (w - 3)] + ['#' + '.' * (w - 2) + '#'] * (h - 2) + ['#' * w], entry=entry,
                     triggers=[exit] + [(2, 0, [])] * (n - 2) + [(2, 0, event)], actors=actors)
    for x in range(218, 222):
        for y in range(230, 233):
            WORLD_TILES[(x, y)] = 5 + (x + y) % 2
    for n, x in ((3, 20), (9, 22), (21, 24)):
        WORLD_TILES[(x, 100)] = 40
        WORLD_TRIGGERS.append((x, 100, [('go', n, 2, 1, 0)]))
    STAGES[3] = room(22, 23, 9, [('say', 240), ('setflag', 25)], 20)
    STAGES[3]['rows'][20] = '#' + '.' * 18 + '#.#'
    STAGES[9] = room(40, 20, 26, [('say', 242)], 22, entry=[('hide', 13)],
                     actors=[actor(0, 0, [], kind=-1)] * 13 + [actor(5, 3, [('say', 244)], kind=3)])
    STAGES[21] = room(23, 20, 5, [('say', 241)], 24)
    SHARED[7] = [('say', 243)]
    WORLD_TRIGGERS.extend([WORLD_TRIGGERS[0][:2] + ([],)] * (33 - len(WORLD_TRIGGERS)))
    WORLD_TRIGGERS.append(WORLD_TRIGGERS[0][:2] + ([('say', 246), ('setflag', 26)],))
    TEXT.update({
        240: 'The lamp lights up the altar. Old words glow on the stone: ring the bell high in the tower.',
        241: 'The bell rings out over the land.', 242: 'The tune fills the hall, and the old stones sing back.',
        243: 'The tune fades away.', 244: 'Your tune woke me, but this is not the place for it.',
        246: 'The horn calls across the sea. Far away, the flying craft wakes.',
    })


def stage_colour(t):
    """Stage tiles: the damage floor red, doors brown, chests gold, walls grey."""
    return {4: 0xd02020, 13: 0x8b5a2b, 14: 0x5a3a1b, 45: 0xe0b000, 46: 0x806000, 70: 0x707070}.get(t, tile_colour(t))


def write_stages():
    # "m" n: the stages; "cp" 28: the chests; "cp" 29: each stage's outside tile (stage 0: sea)
    for n, s in STAGES.items():
        w = len(s['rows'][0])
        m = bytes(x & 255 for x in s['head']) + u16(w)
        for x in range(w):
            m += u16(len(s['rows'])) + runs([LEGEND[r[x]] for r in s['rows']])
        put('m', n, m + records(s['entry'], s['triggers'], s['actors']))
    rows = [CHESTS.get(i, (-1, 0, 0, 0, 0)) for i in range(max(CHESTS, default=-1) + 1)]
    put('cp', 28, u16(len(rows)) + b''.join(struct.pack('>bbbhh', *r) for r in rows))
    out = [61] + [STAGES[n]['outside'] if n in STAGES else 70 for n in range(1, max(STAGES, default=0) + 1)]
    put('cp', 29, u16(len(out)) + bytes(out))


# ---- the battle: monsters, formations, encounter table ----
def write_battle():
    # 39: monsters {name text, HP, attack, defense, experience, gold}
    put('cp', 39, table([
        [164, 12, 10, 2, 5, 8],        # 0
        [165, 8, 12, 1, 4, 6],         # 1
        [166, 40, 16, 4, 20, 30],      # 2
        [167, 90, 22, 6, 60, 80],      # 3
        [168, 30, 14, 3, 15, 20],      # 4 river and sea
        [169, 200, 24, 6, 0, 0],       # 5 the final battle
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


# ---- the story and the ending ----
def write_story():
    # the sailor in town sets flag 34; then the pier (4, 97) takes the party to (152, 147) beside
    # the shrine cell (153, 147), which the game raises (tile 103) while flag 34 holds; stepping on
    # it shows the story; (152, 147) leads back, (154, 147) starts the final battle (formation 0x7b)
    STAGES[1]['actors'].append(actor(4, 6, [('say', 230), ('setflag', 34)], kind=1))
    WORLD_TILES.update({(152, 147): 1, (154, 147): 1})
    WORLD_TRIGGERS.append((4, 97, [('get', 14, 34), ('push', 0), ('calc', 4), ('jumpif', 'no'),
                                   ('go', 0, 152, 147, 3), ('label', 'no')]))
    WORLD_TRIGGERS.append((152, 147, [('go', 0, 4, 98, 0)]))
    WORLD_TRIGGERS.append((154, 147, [('say', 231), ('battle', 0, 0x7b)]))
    # map music (op 23 in the entry scripts; no sound data): the world 2, the town 4
    WORLD_ENTRY.append(('music', 2))
    STAGES[1]['entry'].append(('music', 4))
    # "c" 10/11 the story picture, "c" 8/9 the end title's bar (faded in and out)
    sprite('c', 10, [(200, 240, 0, 0)], [[0]], [0x283c64])
    sprite('c', 8, [(240, 48, 120, 24)], [[0]], [0x806020])
    TEXT.update({
        152: 'Skip', 333: 'Tap to end',
        347: 'Long ago a shrine sank beneath these waves, and with it the seal on the Dark Lord. Now the'
             ' shrine has risen again and the seal is broken. East of this stone he waits. Only you can'
             ' stop him.',
        348: 'The Dark Lord has fallen and the seal holds once more. The shrine sinks back beneath the'
             ' waves, and the town by the sea sleeps in peace. Thank you for playing.',
        230: 'A shrine has risen from the sea. Come to the pier west of the town and I will row you'
             ' there.', 231: 'So you have come. Face me!',
    })


# ---- vehicles: coast, landing meadow, the actor that hands over ship, craft and river ----
def write_vehicles():
    # the north coast (tiles 5/6) from x 0 to 14 beside the town; the ship waits at (4, 95) and the
    # flying craft at (3, 98) ("cp" 30); it lands on tiles 0 and 10-14: the meadow south of the mountains
    for x in range(15):
        if x != 5:
            WORLD_TILES[(x, 96)] = 5 + (x + 96) % 2
    for x in range(4, 14):
        for y in range(105, 109):
            WORLD_TILES[(x, y)] = 10 + (x + y) % 2
    # in town, the harbour master gives the ship (flag 16) and river travel (43); the horn, blown at
    # its island, calls the flying craft (26)
    STAGES[1]['actors'].append(actor(13, 7, [('say', 245), ('setflag', 16), ('setflag', 43)], kind=1))
    TEXT.update({245: 'The ship by the shore is yours now, and the boatmen will take you along the river.'
                      ' Far to the south, off the west end of our land, lies a small island: land there'
                      ' and blow the horn.'})


# ---- shops: op 8 (type, variant); GameScreen.update ----
def write_shops():
    # weapons (6, 10), armour (13, 10), items (8, 2), white magic (8, 3), the curio shop (8, 4):
    # its Charm (item 95) is sold once, then flag 10 switches it to variant 1 ("cp" 38)
    for x, y, t in ((6, 10, 0), (13, 10, 1), (8, 2, 2), (8, 3, 3), (8, 4, 5)):
        STAGES[1]['actors'].append(actor(x, y, [('shop', t, 0)], kind=t % 4, face=3 if x < 9 else 1))
    TEXT.update({
        60: 'Welcome!', 61: 'Anything else?', 62: 'What would you like?', 63: 'You cannot carry any more.',
        64: 'You do not have enough gold.', 65: 'How many?', 66: 'What will you sell?',
        67: 'How many will you sell?', 68: 'Thank you!', 69: 'Anything else?',
        70: 'You do not have enough gold.', 71: 'Let me see...', 72: 'The spell is learnt!',
        73: 'That level is full.', 74: 'That one cannot learn it.', 75: 'That spell is known already.',
        76: 'Welcome!', 79: 'Pick a spell and who learns it.', 88: 'Held', 89: 'Price', 91: 'Leave', 96: 'Buy', 97: 'Sell',
        98: 'Weapons', 99: 'Armour', 100: 'Items', 101: 'White Magic', 102: 'Black Magic', 103: 'Curios',
    })


# ---- inn and revive service: op 9 (kind 0 inn, else revive; price column of "cp" 35) ----
def write_inn():
    # the innkeeper (2, 9) and the reviver (4, 10), price column 0; "c" 14/15: the counter picture
    # (frame 6 + kind) of GameScreen.drawFullScreen / drawCompactScreen
    STAGES[1]['actors'].append(actor(2, 9, [('inn', 0, 0)], kind=1, face=3))
    STAGES[1]['actors'].append(actor(4, 10, [('inn', 1, 0)], kind=3, face=2))
    sprite('c', 14, [(30, 40, 0, 0)] * 8, [[0]], [0x8b5a2b] * 6 + [0xc08040, 0xe0e0ff])
    TEXT.update({
        77: 'Are you sure?', 78: 'Sleep well!', 80: 'Nobody here needs reviving.', 81: 'Whom shall I revive?',
        82: 'Rise again!', 83: 'Save', 84: 'Save to which slot?', 85: 'Slot', 86: 'Save here?',
        87: 'The game saved there is lost.', 90: 'Stay', 92: 'The game is saved.', 93: 'Inn',
        94: 'A rest restores HP and spells.', 95: 'Temple',
    })


# ---- a map change from a talk script: the guide at (9, 1) takes the party to the dungeon ----
def write_guide():
    STAGES[1]['actors'].append(actor(9, 1, [('say', 220), ('go', 28, 2, 1, 3)], kind=0, face=1))
    TEXT[220] = 'I will take you to the old cave.'


if __name__ == '__main__':
    write_tables()
    write_events()
    # writers that add to WORLD_TILES, WORLD_TRIGGERS, SHARED, STAGES or CHESTS go here
    write_key_items()
    write_vehicles()
    write_story()
    write_shops()
    write_inn()
    write_guide()
    write_field()
    write_battle()
    write_menu()
    write_stages()
    write_text()
