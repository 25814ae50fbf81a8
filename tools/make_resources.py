#!/usr/bin/env python3
"""Writes the game's binary resources under src/main/resources: placeholder art
(plain shapes of the sizes and frame counts the code indexes), one-note MIDI
sounds, the match data `adata` and the pitch map `amap`.
Run from the project's root: python3 tools/make_resources.py"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
RED, BLUE, WHITE, BLACK = 0xCC5533, 0x2277CC, 0xFFFFFF, 0x000000


def png(path, w, h, pixels):
    """pixels: dict (x, y) -> 0xRRGGBB; the rest is transparent."""
    raw = b''
    for y in range(h):
        raw += b'\0' + b''.join(
            struct.pack('>BBBB', c >> 16, c >> 8 & 255, c & 255, 255) if c is not None else b'\0\0\0\0'
            for c in (pixels.get((x, y)) for x in range(w)))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    open(os.path.join(ROOT, path), 'wb').write(data)


def rect(p, x, y, w, h, c):
    for i in range(w):
        for j in range(h):
            p[(x + i, y + j)] = c


def disc(p, cx, cy, r, c):
    for x in range(int(cx - r), int(cx + r) + 1):
        for y in range(int(cy - r), int(cy + r) + 1):
            if (x - cx) ** 2 + (y - cy) ** 2 <= r * r:
                p[(x, y)] = c


def strip(path, count, fw, fh, draw, columns=None):
    columns = columns or count
    rows = (count + columns - 1) // columns
    p = {}
    for i in range(count):
        draw(p, i % columns * fw, i // columns * fh, i)
    png(path, columns * fw, rows * fh, p)


def midi(path, note):
    track = bytes([0, 0x90, note, 96, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    open(os.path.join(ROOT, path), 'wb').write(
        b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


DIRS = [(0, -1), (1, -1), (1, 0), (1, 1), (0, 1), (-1, 1), (-1, 0), (-1, -1)]


def player(p, x, y, i):
    """48 frames: 0-7 stand, 8-15 and 16-23 run, 24-31 holding, 32-39 throw or tackle (by direction),
    40 lying, 41 on the stretcher, 42 and 43 celebrating."""
    if i >= 40:
        if i in (40, 41):
            rect(p, x + 2, y + 6, 12, 5, RED); rect(p, x + 12, y + 6, 3, 5, 0xF0C090)
        elif i < 44:
            rect(p, x + 5, y + 4, 6, 9, RED); rect(p, x + 6, y + 1, 4, 3, 0xF0C090)
            rect(p, x + 3, y + (0 if i == 42 else 2), 2, 4, RED); rect(p, x + 11, y + (0 if i == 42 else 2), 2, 4, RED)
        return
    d, kind = i % 8, i // 8
    dx, dy = DIRS[d]
    rect(p, x + 5, y + 5, 6, 8, RED)
    rect(p, x + 6, y + 2, 4, 3, 0xF0C090)
    legs = 1 if kind == 1 else -1 if kind == 2 else 0
    rect(p, x + 5, y + 13 + (legs > 0), 2, 2, BLACK); rect(p, x + 9, y + 13 + (legs < 0), 2, 2, BLACK)
    reach = 6 if kind >= 3 else 4
    rect(p, x + 7 + dx * reach, y + 8 + dy * reach, 2, 2, 0xF0C090)


def write_data():
    def arr(values, kind=None):
        if kind is None:
            kind = 0 if all(0 <= v < 256 for v in values) else 5 if all(-128 <= v < 128 for v in values) else 10
        body = b''.join(struct.pack('>h' if kind == 10 else '>b' if kind == 5 else '>B', v) for v in values)
        return struct.pack('>BB', len(values), kind) + body

    level = [400, 447, 497, 524, 565, 605, 651, 679, 658, 701, 725, 761, 809, 844, 879, 905]
    out = b''
    for team in range(1, 16):
        mean = level[team] >> 2
        # 8 stats for field rows 0-2, 3-5, 6-8 and the bench: 0 speed 1 tackle 2 defence 3 throw 4 keeping, 5-7 spare
        out += arr([max(40, min(250, mean + (row * 7 + s * 5 + team) % 21 - 10)) for row in range(4) for s in range(8)])
    out += arr([0, 0, 1, 1, 2, 2, 3, 3] * 3)                       # waypoints: launcher frames, 24 steps
    offsets = []
    for f in range(48):
        dx, dy = DIRS[f % 8] if 24 <= f < 40 else (0, 0)
        offsets += [8 + dx * 8, 8 + dy * 8]
    out += arr(offsets, 5)                                          # offsetTable: the ball's place in each player frame
    out += arr([0, -1], 5)                                          # animStand: a ball at rest
    out += arr([0, 1, 2, -2], 5)                                    # animRun: a rolling ball
    out += arr([3, 4, 5, 6, 7, 8, 8, 7, 6, 5, 4, 3, 0, -1], 5)      # animHit: a thrown ball, up and down
    out += arr([0, -1], 5)                                          # animIdle: a held or placed ball
    out += arr([5, 6, 7, 6, -2], 5)                                 # animFall: the ball on a ramp
    out += arr([10, 10, 9, 9, 8, 8, 7, 7, 6, 6, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0, 0, -1], 5)  # animDown: the launch
    # ramp paths: (x, y) from the lane's corner, 23 points then 0, 0; pathLeft climbs, pathRight descends
    left, right = [], []
    for k in range(23):
        bulge = 80 - abs(11 - k) * 7
        left += [56 + bulge, 64 - k * 4]
        right += [56 + bulge, k * 4 + 4]
    out += arr(left + [0, 0], 10) + arr(right + [0, 0], 10)
    out += arr([16, 48, 80, 112, 144, 176, 208, 240])               # homeXTable: zone share by ball column
    out += arr([0, 32, 64, 96, 128, 160, 192, 224, 255])            # homeYTable: zone share by ball row
    vectors = []
    for step in range(9):
        for dx, dy in DIRS:
            k = step if dx == 0 or dy == 0 else round(step * 0.7071)
            vectors += [dx * k, dy * k]
    out += arr(vectors, 5)                                          # vectors: 9 speed steps
    stand = [[d, -1] for d in range(8)]
    run = [[8 + d, 8 + d, 8 + d, 16 + d, 16 + d, 16 + d, -2] for d in range(8)]
    carry = [[24 + d, -1] for d in range(8)]
    throw = [[32 + d, -1] for d in range(8)]
    tables = stand + run + carry + throw + throw + stand + carry     # 1-56
    tables += stand                                                 # 57-64 frozen
    tables += [[42, 42, 42, 43, 43, 43, -2], [42, -1], [40, -1], [40, 40, 40, 40, 0, -1], [40, -1],
               [10, 10, 10, 18, 18, 18, -2]]                        # 65 celebrate 66 idle 67 fall 68 rise 69 injured 70 enter
    t = lambda n: arr(tables[n - 1], 5)
    out += t(1) + arr([0, -1], 5) + t(2) + t(3) + t(4) + arr([4, -1], 5)   # startPoseA, startPoseB
    for n in range(5, 57):
        out += t(n)
    out += arr([0, -1], 5) + arr([41, -1], 5) + arr([41, -1], 5)   # unused, liftedPose, draggedPose
    for n in range(57, 65):
        out += t(n)
    out += arr([0, -1], 5) + t(65) + t(66) + arr([4, -1], 5)       # keeperPoseA, keeperPoseB
    for n in range(67, 71):
        out += t(n)
    open(os.path.join(ROOT, 'res_1.bin', 'adata'), 'wb').write(out)


def write_map():
    """20 x 36 cells of 16 px; 88 is plain floor, 92 the centre line."""
    cells = [[88] * 20 for _ in range(36)]
    for r in range(36):
        cells[r][0] = cells[r][19] = 1
    for c in range(20):
        cells[0][c] = cells[35][c] = 1
    for c in range(8, 12):
        cells[0][c] = cells[35][c] = 2
    for c in range(1, 19):
        cells[18][c] = 92
    for r in (11, 23, 24):
        cells[r][0] = cells[r][19] = 3
    for i in range(5):
        cells[12 + i][0] = 72
        cells[19 + i][19] = 74
    for cell, tile in ((189, 120), (190, 121), (209, 122), (210, 123), (509, 120), (510, 121), (529, 122), (530, 123),
                       (540, 68), (179, 69), (360, 60), (359, 67), (380, 62), (339, 65)):
        cells[cell // 20][cell % 20] = tile
    data = struct.pack('>ii', 20, 36) + bytes(cells[r][c] for c in range(20) for r in range(36))
    open(os.path.join(ROOT, 'res_0.bin', 'amap'), 'wb').write(data)


def tile(p, x, y, i):
    colour = {1: 0x555566, 2: 0x222222, 3: 0x9944CC}.get(i)
    if colour is None:
        colour = 0xFFDD33 if i in (73, 75, 84, 86) else 0x887722 if i in (72, 74, 85, 87) \
            else 0x33FFFF if i in (70, 71) else 0x227777 if i in (68, 69) \
            else 0xFF9922 if 60 <= i <= 67 or 76 <= i <= 83 else 0xAA66CC if i >= 120 else 0x667788
    rect(p, x, y, 16, 16, colour)
    rect(p, x, y, 16, 1, 0x333333); rect(p, x, y, 1, 16, 0x333333)


def main():
    for d in ('res_0.bin', 'res_1.bin'):
        os.makedirs(os.path.join(ROOT, d), exist_ok=True)
    r0 = lambda n: 'res_0.bin/' + n
    r1 = lambda n: 'res_1.bin/' + n
    strip(r0('ball.png'), 22, 8, 8, lambda p, x, y, i: disc(p, x + 3.5, y + 3.5, 2 + (i % 11 > 2) + (i % 11 > 6),
                                                              0x33FFFF if i >= 11 else WHITE))
    strip(r0('ballbig.png'), 11, 16, 16, lambda p, x, y, i: disc(p, x + 7.5, y + 7.5, 4 + i // 3, WHITE))
    glyphs = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
              '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']
    strip(r0('font1.png'), 10, 5, 7, lambda p, x, y, i: [rect(p, x + 1 + k % 3, y + 1 + k // 3, 1, 1, WHITE)
                                                         for k in range(15) if glyphs[i][k] == '1'])
    strip(r0('icons.png'), 12, 8, 8, lambda p, x, y, i: rect(p, x + 1, y + 1, 6, 6 - (i % 6 == 5) * 3,
                                                             RED if i < 6 else BLUE))
    strip(r0('launcher.png'), 4, 16, 16, lambda p, x, y, i: disc(p, x + 7.5, y + 7.5, 3 + i * 1.5, 0xFFAA00))
    strip(r0('medic.png'), 10, 16, 16, lambda p, x, y, i: (rect(p, x + 4, y + 3, 8, 11, WHITE),
                                                           rect(p, x + 7, y + 5, 2, 6, 0xDD0000),
                                                           rect(p, x + 5, y + 7, 6, 2, 0xDD0000)))
    strip(r0('player.png'), 48, 16, 16, player, 8)
    strip(r0('tiles.png'), 128, 16, 16, tile, 16)
    strip(r0('tokens.png'), 32, 8, 8, lambda p, x, y, i: rect(p, x + 1, y + 1, 6, 6,
                                                              0x44DD44 if i >= 24 else (i * 0x1F3D5B) & 0xFFFFFF | 0x404040), 8)
    strip(r1('arrows1.png'), 2, 10, 10, lambda p, x, y, i: [rect(p, x + (k if i else 9 - k), y + k // 2 + 1, 1, 8 - k, WHITE)
                                                          for k in range(0, 8, 2)])
    strip(r1('menu.png'), 9, 10, 10, lambda p, x, y, i: rect(p, x, y, 10, 10, 0x5A6A96), 3)
    strip(r1('tips.png'), 3, 12, 12, lambda p, x, y, i: disc(p, x + 5.5, y + 5.5, 4, (0x44DD44, 0xDD4444, WHITE)[i]))
    png(r1('logo1.png'), 96, 32, {(x, y): 0x3366AA for x in range(96) for y in range(32)})
    png(r1('logo2.png'), 96, 32, {(x, y): 0xAA6633 for x in range(96) for y in range(32)})
    png(r1('splash1.png'), 128, 64, {(x, y): 0x2E4A2E if (x // 16 + y // 16) % 2 else 0x365636
                                     for x in range(128) for y in range(64)})
    for n in range(4):
        midi(r1('m%d.mid' % n), 60 + n * 4)
    for n in (3, 4, 5, 6, 7, 200):
        midi(r1('s%d.mid' % n), 72 + n % 12)
    write_data()
    write_map()


main()
