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
FLIPPERS = [(0, 28, 202), (1, 70, 202)]  # type (even: left keys), pivot x, y
SEGMENTS = [  # per type, rest then raised: top face, bottom face (offsets from the pivot), their normals
    0, -3, 17, 4, 0, 3, 17, 10, 3, 11, 0, -3, 17, -10, 0, 3, 17, -4, 5, 13,
    -17, 4, 0, -3, -17, 10, 0, 3, 5, 13, -17, -10, 0, -3, -17, -4, 0, 3, 3, 11]
WALLS = [  # bounce factor in sixteenths, x1, y1, x2, y2, normal
    (10, 2, 2, 2, 240, 0), (10, 118, 2, 118, 240, 8), (10, 2, 2, 118, 2, 12),
    (10, 96, 100, 96, 232, 8), (10, 96, 100, 96, 232, 0), (6, 96, 100, 118, 91, 3),
    (8, 4, 189, 28, 199, 3), (8, 94, 189, 70, 199, 5), (4, 2, 232, 118, 232, 4)]
TRIGGERS = [  # type | low byte, [1], geometry
    (1536, 4 << 8, 2, 224, 96, 224)]
LAMPS = {  # entry: (slot, frame, x, y); slot -1 adds a sprite anew each time it is drawn
    3: (-1, 129, 30, 8), 4: (-1, 130, 45, 8), 5: (-1, 131, 60, 8), 6: (-1, 132, 75, 8), 7: (-1, 133, 90, 8),
    2: (11, 92, 20, 100), 9: (12, 93, 30, 100), 33: (13, 94, 40, 100), 34: (14, 95, 50, 100),
    11: (15, 72, 20, 120), 12: (16, 73, 28, 120), 13: (17, 74, 36, 120), 14: (18, 96, 44, 120),
    15: (19, 85, 70, 140), 16: (20, 86, 78, 140), 17: (21, 87, 74, 150),
    18: (22, 88, 10, 20), 19: (23, 89, 10, 30), 20: (24, 90, 10, 40), 21: (25, 91, 10, 50),
    22: (26, 125, 40, 60), 23: (27, 126, 50, 60), 24: (28, 127, 60, 60), 25: (29, 128, 70, 60),
    26: (30, 48, 40, 75), 27: (31, 48, 52, 75), 28: (32, 48, 64, 75), 29: (33, 48, 76, 75),
    30: (34, 100, 30, 160), 31: (35, 101, 48, 160), 32: (36, 102, 66, 160),
    35: (37, 103, 20, 30), 36: (38, 105, 80, 30), 37: (39, 107, 20, 36), 38: (40, 108, 80, 36),
    39: (41, 36, 84, 110), 40: (42, 37, 84, 116), 41: (43, 38, 84, 122), 42: (44, 39, 84, 128),
    43: (45, 40, 84, 134), 44: (46, 110, 20, 42), 45: (47, 98, 80, 42), 46: (48, 41, 50, 30),
    47: (49, 42, 60, 170), 48: (50, 44, 66, 170), 49: (51, 117, 60, 176), 50: (52, 120, 66, 176),
    51: (53, 121, 8, 150), 52: (54, 122, 112, 150), 53: (55, 123, 30, 140), 54: (56, 124, 36, 140),
    55: (57, 45, 30, 90), 56: (58, 45, 40, 90), 57: (59, 45, 50, 90), 58: (60, 80, 83, 75)}
NEW_BALL_LAMPS = [15, 16, 18, 22, 23, 24, 25, 35, 36, 47, 48, 55, 56, 57, 15, 16, 18]
ROLL = {2: 14, 3: 15, 5: 9, 6: 10}  # wall normal: roll direction of a slow ball


def table(cells_of):
    start = [0] * 7 + [106, 83, len(FLIPPERS)] + [v for f in FLIPPERS for v in f]
    lamps = b''
    for e in range(59):
        slot, frame, x, y = LAMPS.get(e, (-1, 0, 0, 0))
        lamps += bytes([slot & 0xff, frame, x, y])
    block = (bytes([len(start)]) + shorts(start) + bytes([len(SEGMENTS)]) + bytes(v & 0xff for v in SEGMENTS)
             + bytes([0]) + bytes([len(lamps) // 4]) + lamps)
    walls = [(cells_of(x1, y1, x2, y2, 20), [f, x1, y1, x2, y2, n]) for f, x1, y1, x2, y2, n in WALLS]
    near = [(cells_of(x - 20, y - 12, x + 20, y + 12, 20), [0, i, 0, 0, 0, 0]) for i, (_, x, y) in enumerate(FLIPPERS)]
    triggers = near + [(cells_of(*t[2:], 0), list(t)) for t in TRIGGERS]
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
    start, triggers, walls, index = table(cells_of)
    write('datafile.dat', archive([shorts(atan), shorts(sin), shorts(direction), start,
                                   grid(triggers), grid(walls), index]))
    for name in ('png.dat', 'snd.dat', 'datafile.dat'):
        print(name, os.path.getsize(os.path.join(RES, name)))


if __name__ == '__main__':
    main()
