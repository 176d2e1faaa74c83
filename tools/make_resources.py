#!/usr/bin/env python3
"""Writes the game's resources under src/main/resources/res: flat-colour placeholder PNGs,
png.dat and snd.dat (chunk archives of PNGs and MIDI files) and datafile.dat (the table).
Chunk archive: one 16-bit little-endian size per chunk, 0xFFFF, then the chunks."""
import math, os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def midi(notes, step=24):
    track = b''
    for n in notes:
        track += bytes([0, 0x90, n, 100, step, 0x80, n, 0])
    track += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def archive(chunks):
    return b''.join(struct.pack('<H', len(c)) for c in chunks) + b'\xff\xff' + b''.join(chunks)


def shorts(values):
    return b''.join(struct.pack('<h', v) for v in values)


def colour(i):
    return ((i * 67) % 200 + 55, (i * 131) % 200 + 55, (i * 29) % 200 + 55)


def sprite_frames():
    """Frames whose third spriteData value is non-zero, with their x and y offsets."""
    src = open(os.path.join(RES, '..', '..', 'java', 'PinballCanvas.java')).read()
    body = src[src.index('spriteData = new short[] {') + 26:]
    v = [int(x) for x in body[:body.index('}')].split(',')]
    return [(f, v[3 * f], v[3 * f + 1]) for f in range(len(v) // 3) if v[3 * f + 2] != 0]


def frame_image(f, dx, dy):
    sizes = {3: (71, 10), 104: (5, 12)}
    w, h = sizes.get(f, (-2 * dx if dx < 0 else 6, -2 * dy if dy < 0 else 6))
    return png(w, h, colour(f))


def write(name, data):
    with open(os.path.join(RES, name), 'wb') as out:
        out.write(data)


def cells_of(x1, y1, x2, y2, margin):
    """Grid cells (60 px, two columns, five rows) that a record's box, widened by margin, meets."""
    return [row * 2 + col for row in range(5) for col in range(2)
            if min(x1, x2) - margin < col * 60 + 60 and max(x1, x2) + margin >= col * 60
            and min(y1, y2) - margin < row * 60 + 60 and max(y1, y2) + margin >= row * 60]


def grid(records):
    """records: (cells, six shorts). Returns the count bytes of the ten cells, then their shorts."""
    cells = [[] for _ in range(10)]
    for where, rec in records:
        for c in where:
            cells[c] += rec
    return bytes(len(c) for c in cells) + b''.join(shorts(c) for c in cells)


# Directions are d x 22.5 degrees, counter-clockwise from +x with y down: 0 right, 4 up, 8 left, 12 down.
# The table is 120 x 240 px; the ball waits at (106, 83) below a one-way roof and is launched up-left.
# The resting tips stand 16 px apart, so a ball that rolls off either flipper drains between them.
FLIPPERS = [(0, 35, 202), (1, 85, 202)]  # type (even: left keys), pivot x, y
SEGMENTS = [  # per type, rest then raised: top face, bottom face (offsets from the pivot), their normals
    0, -3, 17, 4, 0, 3, 17, 10, 3, 11, 0, -3, 17, -10, 0, 3, 17, -4, 5, 13,
    -17, 4, 0, -3, -17, 10, 0, 3, 5, 13, -17, -10, 0, -3, -17, -4, 0, 3, 3, 11]
# The bottom wall lies 38 px below the drain line: a ball moves under 19 px a frame and the wall test
# looks 4 px further, so a ball that crosses the line drains before it can strike the wall.
WALLS = [  # bounce factor in sixteenths, x1, y1, x2, y2, normal
    (10, 2, 2, 2, 260, 0), (10, 118, 2, 118, 260, 8), (10, 2, 2, 118, 2, 12),
    (12, 2, 18, 18, 2, 14), (12, 106, 2, 118, 14, 10),
    (6, 98, 81, 118, 73, 5), (10, 98, 81, 98, 100, 8), (10, 98, 100, 118, 100, 12),
    (8, 4, 186, 35, 199, 3), (8, 116, 186, 85, 199, 5), (4, 2, 260, 118, 260, 4)]
UP, DOWN = 12 << 8, 4 << 8  # [1] of a one-way record tested while the ball moves up, or down
TRIGGERS = [  # [0] type | low byte, [1], then two end points, or centre and half sizes, or centre and radius
    (1536, DOWN, 30, 222, 90, 222),                                  # drain
    (2048, 0, 30, 16, 40, 16), (2048, 1, 76, 16, 86, 16),            # lanes
    (1792 | 30, DOWN | 12, 46, 26, 52, 26), (1792 | 31, DOWN | 13, 57, 26, 63, 26),
    (1792 | 32, DOWN | 14, 68, 26, 74, 26),                          # rollovers
    (1024, 24, 45, 44, 6, 0), (1024, 24, 75, 44, 6, 0), (1024, 24, 60, 60, 5, 0),  # bumpers
    (2304, UP | 1, 4, 62, 14, 62), (2304, UP, 104, 110, 116, 110),   # loops
    (256, UP, 16, 88, 24, 88), (256, UP | 1, 84, 116, 92, 116),      # ramps to paths 0 and 1
    (2816, 0, 24, 100, 30, 100), (2816, 1, 34, 100, 40, 100), (2816, 2, 44, 100, 50, 100),  # letters
    (3328, 0, 64, 88, 72, 88),                                       # ghost
    (3584, 0, 86, 52, 94, 52),                                       # slot machine
    (3840, 22, 28, 50, 34, 50), (3840, 23, 86, 70, 92, 70),          # dots
    (4096, 24, 50, 70, 56, 70),                                      # power
    (5376, DOWN, 100, 10, 106, 10),                                     # stage hole
    (512, 3 << 8 | 128, 8, 112, 16, 112),                            # kicker hole
    (6400, UP, 70, 104, 80, 104),                                    # award
    (768, 20, 24, 150, 4, 6),                                        # box
    (4608, 0, 12, 124, 12, 132), (4608, 1, 12, 136, 12, 144),        # targets
    (4864, UP, 14, 118, 24, 118),                                    # guard behind them
    (5888, 8 << 8, 106, 128, 106, 136), (5888, 8 << 8 | 1, 106, 140, 106, 148),  # targets
    (5632, UP, 100, 154, 116, 154),                                  # guard behind them
    (4352, DOWN, 94, 118, 104, 118),                                 # drop-target hole
    (2560, DOWN, 110, 158, 117, 158),                                # prize hole
    (3072 | 14, 4 << 8, 3, 172, 9, 172), (3072 | 14, 4 << 8 | 1, 111, 172, 117, 172),  # kicker lanes
    (5120, 16, 22, 187, 2, 5), (5120, 1 << 8 | 16, 98, 187, 2, 5)]   # gates on the inlanes
PATHS = [[12, 60, 16, 20, 30, 8, 48, 30], [92, 88, 96, 60, 100, 30, 86, 14, 70, 34]]  # legs under 45 px
LAMPS = {  # entry: (slot, frame, x, y); entries that share a slot are one lamp in two states
    3: (11, 81, 30, 4), 4: (12, 82, 45, 4), 5: (13, 83, 60, 4), 6: (14, 84, 75, 4), 7: (15, 85, 90, 4),
    2: (16, 92, 8, 40), 9: (17, 93, 64, 92), 33: (18, 94, 74, 108), 34: (19, 95, 8, 66),
    11: (20, 72, 14, 30), 12: (21, 73, 14, 42), 13: (22, 74, 14, 54), 14: (23, 96, 14, 78),
    15: (24, 85, 100, 130), 16: (25, 86, 100, 142), 17: (26, 87, 100, 136),
    18: (27, 88, 96, 20), 19: (28, 89, 96, 28), 20: (29, 90, 100, 28), 21: (30, 91, 104, 28),
    22: (31, 100, 30, 46), 23: (32, 101, 88, 66), 24: (33, 102, 52, 66),
    26: (34, 48, 35, 75), 27: (35, 48, 47, 75), 28: (36, 48, 59, 75), 29: (37, 48, 71, 75),
    30: (38, 103, 48, 30), 31: (39, 105, 59, 30), 32: (40, 108, 70, 30),
    35: (41, 40, 34, 20), 37: (41, 41, 34, 20), 36: (42, 40, 80, 20), 38: (42, 41, 80, 20),
    39: (43, 42, 30, 160), 40: (44, 42, 36, 160), 41: (45, 42, 42, 160), 42: (46, 42, 48, 160),
    43: (47, 42, 54, 160), 44: (48, 98, 8, 58), 45: (49, 98, 108, 106), 46: (50, 41, 60, 90),
    47: (51, 40, 16, 126), 49: (51, 41, 16, 126), 48: (52, 40, 16, 138), 50: (52, 41, 16, 138),
    51: (53, 93, 6, 166), 52: (54, 94, 114, 166), 53: (55, 95, 22, 180), 54: (56, 96, 98, 180),
    55: (57, 45, 27, 96), 56: (58, 45, 37, 96), 57: (59, 45, 47, 96), 58: (60, 80, 83, 75)}
NEW_BALL_LAMPS = [15, 16, 18, 22, 23, 24, 35, 36, 47, 48, 55, 56, 57, 15, 16, 18, 22]
ROLL = {3: 15, 5: 9}  # wall normal: roll direction of a slow ball


def behind(x1, y1, x2, y2, normal):
    """Cells a ball can end in after crossing a one-sided wall: its box widened 20 px behind it."""
    dx = round(-20 * math.cos(math.radians(normal * 22.5)))
    dy = round(20 * math.sin(math.radians(normal * 22.5)))
    return sorted(set(cells_of(x1, y1, x2, y2, 0) + cells_of(x1 + dx, y1 + dy, x2 + dx, y2 + dy, 0)))


def table():
    start = [0] * 7 + [106, 83, len(FLIPPERS)] + [v for f in FLIPPERS for v in f]
    lamps = b''
    for e in range(59):
        slot, frame, x, y = LAMPS.get(e, (-1, 0, 0, 0))
        lamps += bytes([slot & 0xff, frame, x, y])
    paths = bytes([len(PATHS)] + [len(p) for p in PATHS] + [v for p in PATHS for v in p])
    block = (bytes([len(start)]) + shorts(start) + bytes([len(SEGMENTS)]) + bytes(v & 0xff for v in SEGMENTS)
             + paths + bytes([len(lamps) // 4]) + lamps)
    walls = [(behind(x1, y1, x2, y2, n), [f, x1, y1, x2, y2, n]) for f, x1, y1, x2, y2, n in WALLS]
    near = [(cells_of(x - 20, y - 12, x + 20, y + 12, 20), [0, i, 0, 0, 0, 0]) for i, (_, x, y) in enumerate(FLIPPERS)]
    triggers = near
    for t in TRIGGERS:
        kind = t[0] & 0xff00
        x1, y1, x2, y2 = t[2:]
        if kind in (768, 5120):
            x1, y1, x2, y2 = x1 - x2, y1 - y2, x1 + x2, y1 + y2
        elif kind == 1024:
            x1, y1, x2, y2 = x1 - x2, y1 - x2, x1 + x2, y1 + x2
        triggers.append((cells_of(x1, y1, x2, y2, 18), list(t)))
    # indexTable: flipper frames, award lamps (2), chase frames (6), new-ball lamps (11), award values (36),
    # prize frames less 112 (42), reel lamps (52), slot result frames less 112 (58), roll directions (68)
    index = bytes([8, 12, 2, 9, 33, 34, 80, 81, 82, 83, 84] + NEW_BALL_LAMPS + [0] * 8 + list(range(6))
                  + list(range(8, 18)) + [30, 31, 32, 39, 40, 41] + list(range(18, 28))
                  + [ROLL.get(n, -1) & 0xff for n in range(16)])
    return block, triggers, walls, index


def main():
    for name, w, h in [('top.png', 120, 120), ('bottom.png', 120, 120), ('title.png', 120, 40),
                       ('SoundsOn.png', 7, 7), ('VibrationOn.png', 7, 7), ('trade_mark.png', 6, 6),
                       ('copyright.png', 8, 8), ('namco.png', 100, 24), ('namco1.png', 176, 40),
                       ('namco2.png', 176, 40), ('namco3.png', 176, 40), ('localized.png', 100, 16),
                       ('pronto.png', 100, 16)]:
        write(name, png(w, h, (40, 40, 90) if h == 120 else colour(w + h)))
    write('png.dat', archive([frame_image(*f) for f in sprite_frames()]))
    write('snd.dat', archive([midi([60 + i, 64 + i, 67 + i, 72 + i] * 2, 48) if i in (9, 16)
                              else midi([60 + i]) for i in range(25)]))
    atan = [round(256 * math.tan(math.radians(i))) for i in range(64)]
    sin = [round(256 * math.sin(2 * math.pi * a / 256)) for a in range(320)]
    direction = []
    for d in range(16):
        direction += [round(256 * math.cos(math.radians(d * 22.5))), round(-256 * math.sin(math.radians(d * 22.5)))]
    start, triggers, walls, index = table()
    write('datafile.dat', archive([shorts(atan), shorts(sin), shorts(direction), start,
                                   grid(triggers), grid(walls), index]))
    for name in ('png.dat', 'snd.dat', 'datafile.dat'):
        print(name, os.path.getsize(os.path.join(RES, name)))


if __name__ == '__main__':
    main()
