#!/usr/bin/env python3
"""Writes the game's data file, placeholder images and music into src/main/resources.

o.bin's layout is described in README.md. Every image is a blank placeholder: a flat
fill of the size the code draws from (menu and tile frames each in their own shade).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(name, width, height, shades):
    """shades: list of (x0, rgb) column bands, each filling to the next band."""
    rows = b""
    for _ in range(height):
        row = b"\0"
        for x in range(width):
            rgb = [c for x0, c in shades if x >= x0][-1]
            row += bytes(rgb)
        rows += row

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))
    open(os.path.join(OUT, name), "wb").write(data)


def flat(name, width, height, rgb):
    png(name, width, height, [(0, rgb)])


def frames(name, count, width, height, base):
    png(name, count * width, height, [(i * width, tuple(min(255, c + 30 * i) for c in base)) for i in range(count)])


# String table: the tileset and the sprite sheets, named by index in the actor types.
STRINGS = ["tiles.png", "player.png", "shot.png", "strike.png", "enemy.png", "flag.png"]
FLOOR, WALL, TRAP, LANE = 0, 1, 2, 3


def make_images():
    png("tiles.png", 64, 16, [(0, (40, 90, 40)), (16, (110, 110, 110)), (32, (170, 30, 30)), (48, (60, 120, 60))])
    flat("player.png", 16, 16, (40, 200, 255))
    flat("shot.png", 8, 8, (255, 240, 60))
    flat("strike.png", 8, 16, (255, 150, 0))
    flat("enemy.png", 32, 32, (220, 40, 40))
    flat("flag.png", 16, 16, (60, 60, 255))
    flat("mainmenubg.png", 176, 220, (20, 30, 60))
    frames("caidan.png", 7, 47, 11, (90, 90, 140))
    frames("jiantou.png", 2, 14, 16, (200, 200, 60))
    frames("q.png", 3, 20, 20, (60, 60, 200))
    frames("sx.png", 8, 16, 16, (120, 60, 30))
    flat("mingtubiao.png", 20, 22, (200, 160, 60))
    flat("x.png", 10, 10, (230, 60, 90))
    frames("num0.png", 10, 8, 8, (0, 20, 40))
    flat("rst.png", 192, 144, (70, 40, 90))
    flat("logo.png", 120, 60, (200, 120, 40))
    frames("hudIcons.png", 3, 30, 29, (60, 150, 150))


def make_midi():
    events = b"\x00\xc0\x00"
    for note in (60, 64, 67, 72):
        events += b"\x00\x90" + bytes([note, 100]) + b"\x60\x80" + bytes([note, 0])
    events += b"\x00\xff\x2f\x00"
    data = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(events)) + events
    open(os.path.join(OUT, "level0.mid"), "wb").write(data)


# Actor types: image index, then per animation (state) its box and frames (x, y, w, h).
def anim(box, frame, count=1):
    return (box, [frame] * count)


PLAYER_ANIM = anim((-7, 7, -7, 7), (0, 0, 16, 16))
TYPES = [
    (1, [PLAYER_ANIM] * 6 + [anim((-7, 7, -7, 7), (0, 0, 16, 16), 6)] * 2 + [PLAYER_ANIM] * 4
        + [anim((-7, 7, -7, 7), (0, 0, 16, 16), 8)]),                           # 0 player: 6/7 hurt, 12 dying
    (2, [anim((-4, 4, -4, 4), (0, 0, 8, 8), 4), anim((-2, 2, -4, 4), (2, 0, 4, 8))]),  # 1 shot: 0 explode, 1 fly
    (3, [anim((-4, 4, -8, 8), (0, 0, 8, 16), 4), anim((-4, 4, -8, 8), (0, 0, 8, 16))]),  # 2 air strike
    (2, [anim((-4, 4, -4, 4), (0, 0, 8, 8))]),                                   # 3 spare
    (4, [anim((-7, 7, -7, 7), (0, 0, 16, 16), 2), anim((-7, 7, -7, 7), (0, 0, 16, 16)),
         anim((-15, 15, -15, 15), (0, 0, 32, 32), 2)]),                         # 4 enemy, state 2 boss
    (5, [anim((-7, 7, -7, 7), (0, 0, 16, 16))]),                                 # 5 checkpoint
    (5, [anim((-88, 88, -8, 8), (0, 0, 1, 1)), anim((-8, 8, -160, 160), (0, 0, 1, 1))]),  # 6 boss trigger
]


def actor_type(image, anims):
    data = struct.pack(">BB", image, len(anims))
    for box, fs in anims:
        data += struct.pack(">hhhhB", *box, len(fs))
        for f in fs:
            data += struct.pack(">BBBB", *f)
    return data


def level(width, height, walls=(), traps=(), lanes=(2, 5, 8)):
    tiles = [[FLOOR] * width for _ in range(height)]
    for row in range(height):
        for col in range(width):
            if row in (0, height - 1) or col in (0, width - 1):
                tiles[row][col] = WALL
    for col, row, length in walls:
        for c in range(col, col + length):
            tiles[row][c] = WALL
    for col, row in traps:
        tiles[row][col] = TRAP
    for col in lanes:
        tiles[2][col] = LANE
    return tiles


def at(col, row):
    return col * 16 + 8, row * 16 + 8


def actor(kind, cell, state=0, param=0, active=1):
    return (kind, *at(*cell), state, param, active)


# Per level: the map, then its actors. The player is actor 0; a trigger's param names its boss.
LEVELS = [
    (level(11, 40, walls=[(1, 30, 3), (7, 20, 3)], traps=[(9, 37)]),
     [actor(0, (5, 37)), actor(4, (5, 30)), actor(4, (3, 18)), actor(4, (7, 9)), actor(5, (5, 24)),
      actor(6, (5, 12), 0, 6), actor(4, (5, 3), 2, active=0)]),
    (level(40, 20, walls=[(10, 6, 4), (16, 13, 4)], traps=[(2, 1)]),
     [actor(0, (2, 17)), actor(4, (12, 10)), actor(4, (18, 5)), actor(5, (14, 17)),
      actor(6, (30, 10), 1, 5), actor(4, (35, 8), 2, active=0)]),
    (level(30, 30, walls=[(5, 20, 6), (15, 10, 6)], traps=[(1, 1)]),
     [actor(0, (3, 27)), actor(4, (8, 24)), actor(4, (20, 16)), actor(5, (12, 26)),
      actor(6, (24, 13), 0, 5), actor(4, (22, 4), 2, active=0)]),
    (level(40, 19, walls=[(8, 8, 5), (20, 12, 5)], traps=[(2, 1)]),
     [actor(0, (2, 15)), actor(4, (10, 14)), actor(4, (22, 6)), actor(5, (15, 15)),
      actor(6, (30, 10), 1, 5), actor(4, (35, 9), 2, active=0)]),
    (level(11, 14, traps=[(9, 11)]), [actor(0, (5, 11)), actor(4, (3, 5)), actor(4, (7, 7))]),
    (level(11, 14, traps=[(1, 11)]), [actor(0, (5, 11)), actor(4, (5, 4))]),
    (level(11, 14, traps=[(9, 11)]), [actor(0, (5, 11))]),
]


def indexed(blobs):
    """u16 count, count x i32 cumulative end offsets counted from after the index, then the blobs."""
    ends, total = [], 0
    for blob in blobs:
        total += len(blob)
        ends.append(total)
    return struct.pack(">H", len(blobs)) + b"".join(struct.pack(">i", e) for e in ends) + b"".join(blobs)


def map_blob(tiles):
    height, width = len(tiles), len(tiles[0])
    cells = [t for row in tiles for t in row]
    return (struct.pack(">BBBBB", 0, width, height, 16, 16) + b"".join(struct.pack(">h", t) for t in cells)
            + b"".join(struct.pack(">b", t) for t in cells))


def actors_blob(actors):
    return struct.pack(">H", len(actors)) + b"".join(struct.pack(">BhhBBB", *a) for a in actors)


def make_data():
    strings = struct.pack(">H", len(STRINGS)) + b"\0\0\0\0" * len(STRINGS)
    for s in STRINGS:
        strings += struct.pack(">H", len(s)) + s.encode()
    maps = indexed([map_blob(tiles) for tiles, _ in LEVELS])
    actor_lists = indexed([actors_blob(actors) for _, actors in LEVELS])
    types = struct.pack(">H", len(TYPES)) + b"".join(actor_type(i, a) for i, a in TYPES)
    body = strings + maps + actor_lists + types
    offsets = [len(strings), len(strings) + len(maps), len(strings) + len(maps) + len(actor_lists), len(body)]
    header = struct.pack(">H", 4) + b"".join(struct.pack(">i", o) for o in offsets)
    open(os.path.join(OUT, "o.bin"), "wb").write(header + body)


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    make_images()
    make_midi()
    make_data()
