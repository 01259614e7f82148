#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources/ (standard library only).

Run from anywhere: python3 tools/makedata.py
Formats: pack container, text blocks, maps and level records as read by GameWorld.java;
sprite blobs as read by Sprite.java (see the comment at the top of that file).
All art is plain placeholder art: flat blocks, outlines and a small bitmap font.
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


# --- containers

def pack(entries):
    """u16 C = entries+1, C u32 offsets (first 0), then the entry bytes."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return (struct.pack('<H', len(offs)) + b''.join(struct.pack('<I', o) for o in offs)
            + b''.join(entries))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(w, h, rows):
    """rows: h lists of (r, g, b); returns an RGB PNG."""
    def chunk(kind, body):
        return (struct.pack('>I', len(body)) + kind + body
                + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff))
    raw = b''.join(b'\0' + bytes(c for px in row for c in px) for row in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# --- pixels

class Canvas:
    """A small palette-index bitmap."""

    def __init__(self, w, h, fill=0):
        self.w, self.h, self.px = w, h, [fill] * (w * h)

    def rect(self, x, y, w, h, c):
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                self.px[yy * self.w + xx] = c
        return self

    def box(self, x, y, w, h, edge):
        self.rect(x, y, w, 1, edge).rect(x, y + h - 1, w, 1, edge)
        return self.rect(x, y, 1, h, edge).rect(x + w - 1, y, 1, h, edge)

    def dot(self, x, y, c):
        return self.rect(x, y, 1, 1, c)


def block(w, h, fill, edge=None):
    c = Canvas(w, h, fill)
    return c.box(0, 0, w, h, edge) if edge is not None else c


def bitmap(rows, on=1, scale=1):
    w, h = len(rows[0]) * scale, len(rows) * scale
    c = Canvas(w, h)
    for y, row in enumerate(rows):
        for x, ch in enumerate(row):
            if ch == '#':
                c.rect(x * scale, y * scale, scale, scale, on)
    return c


# --- sprites

class Spr:
    """Builds one sprite blob: palettes, modules (packed into a sheet), frames, anims, glyphs."""

    def __init__(self, palettes, flags=2):
        self.pals, self.flags = palettes, flags
        self.mods, self.key = [], {}
        self.frames, self.anims, self.glyphs = {}, {}, []

    def mod(self, canvas):
        k = (canvas.w, canvas.h, tuple(canvas.px))
        if k not in self.key:
            self.key[k] = len(self.mods)
            self.mods.append(canvas)
        return self.key[k]

    def frame(self, idx, parts):
        """parts: (module, dx, dy[, flags]); idx None = next free index."""
        if idx is None:
            idx = max(self.frames, default=-1) + 1
        self.frames[idx] = [p if len(p) == 4 else (p[0], p[1], p[2], 0) for p in parts]
        return idx

    def anim(self, idx, seq):
        """seq: (frame, duration) pairs."""
        self.anims[idx] = [(f, d, 0, 0, 0) for f, d in seq]

    def blob(self):
        empty = self.frame(None, [])
        out = bytearray(struct.pack('<BBH', self.flags, len(self.pals), len(self.pals[0])))
        for pal in self.pals:
            assert len(pal) == len(self.pals[0])
            out += b''.join(struct.pack('<I', c) for c in pal)
        # shelf-pack the modules into a sheet at most 128 px wide
        x = y = row = 0
        rects = []
        for m in self.mods:
            if x + m.w > 128:
                x, y, row = 0, y + row, 0
            rects.append((x, y, m.w, m.h))
            x, row = x + m.w, max(row, m.h)
        assert all(rx + w <= 255 and ry + h <= 255 for rx, ry, w, h in rects)
        out += struct.pack('<H', len(self.mods))
        out += b''.join(struct.pack('<BBBB', *r) for r in rects)
        out += b''.join(bytes(m.px) for m in self.mods)
        nf = max(self.frames) + 1
        out += struct.pack('<H', nf)
        for i in range(nf):
            parts = self.frames.get(i, [])
            out += struct.pack('<B', len(parts))
            out += b''.join(struct.pack('<BhhB', *p) for p in parts)
        na = max(self.anims, default=-1) + 1
        out += struct.pack('<H', na)
        for i in range(na):
            seq = self.anims.get(i, [(empty, 1, 0, 0, 0)])
            out += struct.pack('<B', len(seq))
            out += b''.join(struct.pack('<BBhhB', *s) for s in seq)
        out += struct.pack('<H', len(self.glyphs))
        out += b''.join(struct.pack('<H', ord(c)) for c in self.glyphs)
        return bytes(out)


def zone_frame(s, w, h):
    """An invisible frame w x h centred on the origin (event zones take their box from it)."""
    t = s.mod(Canvas(1, 1))
    return s.frame(None, [(t, -w // 2, -h // 2), (t, w // 2 - 1, h // 2 - 1)])


# --- font

FONT = {
    'A': '.#.|#.#|###|#.#|#.#', 'B': '##.|#.#|##.|#.#|##.', 'C': '.##|#..|#..|#..|.##',
    'D': '##.|#.#|#.#|#.#|##.', 'E': '###|#..|##.|#..|###', 'F': '###|#..|##.|#..|#..',
    'G': '.##|#..|#.#|#.#|.##', 'H': '#.#|#.#|###|#.#|#.#', 'I': '###|.#.|.#.|.#.|###',
    'J': '..#|..#|..#|#.#|.#.', 'K': '#.#|#.#|##.|#.#|#.#', 'L': '#..|#..|#..|#..|###',
    'M': '#...#|##.##|#.#.#|#...#|#...#', 'N': '#..#|##.#|#.##|#..#|#..#',
    'O': '.#.|#.#|#.#|#.#|.#.', 'P': '##.|#.#|##.|#..|#..', 'Q': '.#.|#.#|#.#|##.|.##',
    'R': '##.|#.#|##.|#.#|#.#', 'S': '.##|#..|.#.|..#|##.', 'T': '###|.#.|.#.|.#.|.#.',
    'U': '#.#|#.#|#.#|#.#|###', 'V': '#.#|#.#|#.#|#.#|.#.', 'W': '#...#|#...#|#.#.#|##.##|#...#',
    'X': '#.#|#.#|.#.|#.#|#.#', 'Y': '#.#|#.#|.#.|.#.|.#.', 'Z': '###|..#|.#.|#..|###',
    '0': '###|#.#|#.#|#.#|###', '1': '.#.|##.|.#.|.#.|###', '2': '##.|..#|.#.|#..|###',
    '3': '##.|..#|.#.|..#|##.', '4': '#.#|#.#|###|..#|..#', '5': '###|#..|##.|..#|##.',
    '6': '.##|#..|###|#.#|###', '7': '###|..#|.#.|.#.|.#.', '8': '###|#.#|###|#.#|###',
    '9': '###|#.#|###|..#|##.', ' ': '..|..|..|..|..', '.': '.|.|.|.|#', ',': '.|.|.|#|#',
    ':': '.|#|.|#|.', '-': '...|...|###|...|...', '/': '..#|..#|.#.|#..|#..',
    '$': '.##|##.|.#.|.##|##.', "'": '#|#|.|.|.', '!': '#|#|#|.|#', '?': '##.|..#|.#.|...|.#.',
    '(': '.#|#.|#.|#.|.#', ')': '#.|.#|.#|.#|#.', '^': '.#.|#.#|...|...|...',
    '+': '...|.#.|###|.#.|...',
}


def glyph(ch, on=1, scale=1):
    rows = FONT[ch].split('|')
    return bitmap(['.' * len(rows[0])] + rows, on, scale)  # blank top row: cell height 6


def font_sprite():
    s = Spr([[0, 0xFFFFFFFF], [0, 0xFF101010]])  # palette 1: dark, for light backgrounds
    for ch in FONT:
        assert s.mod(glyph(ch)) == len(s.glyphs), ch
        s.glyphs.append(ch)
    return s.blob()


# --- actor sprites

DIRS = [(0, -1), (1, -1), (1, 0), (1, 1), (0, 1)]  # facings 0..4: N, NE, E, SE, S


def person(body_pal):
    """Sprite for the player (0) or soldiers (1): colours 1 outline, 2 body, 3 head, 4 gun,
    5 muzzle flash, 6/7 box, 8 grenade."""
    s = Spr([body_pal])
    M = dict(
        body=s.mod(block(10, 16, 2, 1).rect(1, 1, 8, 4, 3)),
        crouch=s.mod(block(10, 11, 2, 1).rect(1, 1, 8, 4, 3)),
        lying=s.mod(block(16, 7, 2, 1).rect(11, 1, 4, 5, 3)),
        gun=s.mod(block(3, 3, 4)), flash=s.mod(block(3, 3, 5)),
        box=s.mod(block(14, 12, 6, 7).rect(1, 5, 12, 1, 7)), nade=s.mod(block(2, 2, 8)))
    cache = {}

    def f(d, shape='body', lift=0, flash=False, item=None):
        key = (d, shape, lift, flash, item)
        if key in cache:
            return cache[key]
        vx, vy = DIRS[d]
        w, h = {'body': (10, 16), 'crouch': (10, 11), 'lying': (16, 7), 'box': (14, 12)}[shape]
        top = -h - lift
        parts = [(M[shape], -w // 2, top)]
        if shape in ('body', 'crouch'):
            gx, gy = vx * 6, top + h // 2 + vy * (h // 2 + 1)
            gun = (M['gun'], gx - 1, gy - 1)
            parts = [gun] + parts if d == 0 else parts + [gun]
            if flash:
                parts.append((M['flash'], gx + vx * 3 - 1, gy + vy * 3 - 1))
            if item == 'up':
                parts.append((M['nade'], -1, top - 3))
            elif item == 'out':
                parts.append((M['nade'], vx * 9 - 1, top + 2 + vy * 6))
        elif shape == 'box' and flash:
            parts.append((M['flash'], vx * 9 - 1, -7 + vy * 8))
        cache[key] = s.frame(None, parts)
        return cache[key]

    def directional(base, make):
        for d in range(5):
            s.anim(base + d, make(d))
    return s, f, directional


def player_sprite():
    s, f, dr = person([0, 0xFF101828, 0xFF3060D0, 0xFF80A8F0, 0xFF404040, 0xFFFFE040,
                       0xFFA07030, 0xFF604018, 0xFF305020])
    stand, walk, shoot = (lambda d: [(f(d), 8)], lambda d: [(f(d), 2), (f(d, lift=1), 2)],
                          lambda d: [(f(d, flash=True), 1), (f(d), 1)])
    dr(0, stand)
    dr(5, walk)
    dr(10, shoot)
    dr(15, lambda d: [(f(d, item='up'), 1), (f(d, item='out'), 1), (f(d), 1)])  # throw
    dr(20, lambda d: [(f(d), 2), (f(d, 'crouch'), 2), (f(d, 'lying'), 6)])  # death
    dr(25, lambda d: [(f(d, 'crouch'), 1), (f(d), 1)])  # hurt
    dr(30, stand)
    dr(35, lambda d: [(f(d, item='out'), 1), (f(d), 1)])  # melee
    s.anim(40, [(f(4, 'crouch'), 2), (f(4), 2)])  # grab finish
    s.anim(41, [(f(4, 'crouch'), 8)])  # in cover
    dr(42, lambda d: [(f(d, 'crouch'), 1), (f(d, 'crouch', 1), 1)])  # cover move
    dr(47, lambda d: [(f(d, lift=2), 1), (f(d, lift=4), 2), (f(d, lift=4), 1), (f(d, lift=2), 1)])
    dr(52, lambda d: [(f(d, 'crouch'), 1), (f(d, 'crouch', 1), 1)] * 3)  # dash (6 ticks)
    for a in range(57, 63):
        s.anim(a, stand(4))
    dr(63, lambda d: [(f(d, 'box'), 8)])  # carrying the box
    dr(68, lambda d: [(f(d, 'box'), 2), (f(d, 'box', 1), 2)])
    dr(73, lambda d: [(f(d, 'box', flash=True), 1), (f(d, 'box'), 1)])
    dr(78, shoot)  # training shot
    s.anim(83, [(f(4, 'box'), 8)])  # hideout box actor
    return s.blob()


SOLDIER = [0, 0xFF102010, 0xFF388038, 0xFF70B060, 0xFF404040, 0xFFFFE040, 0, 0, 0xFF203820]


def soldier_sprite():
    s, f, dr = person(SOLDIER)
    stand, walk = lambda d: [(f(d), 8)], lambda d: [(f(d), 2), (f(d, lift=1), 2)]
    for base, make in ((0, stand), (5, walk), (10, stand), (15, walk)):
        dr(base, make)
    dr(20, lambda d: [(f(d, flash=True), 1), (f(d), 2)])  # shoot
    dr(25, lambda d: [(f(d), 2), (f(d, 'crouch'), 2), (f(d, 'lying'), 3)])  # death (held)
    dr(30, lambda d: [(f(d, 'crouch'), 4), (f(d, item='out'), 4)])  # hit / throw (1 s)
    return s.blob()


def variant(colours):
    return struct.pack('<H', len(colours)) + b''.join(struct.pack('<I', c) for c in colours)


def objects_sprite():
    """Sprite 2: crate 0, barrel 1-3 (intact, bursting, debris), switch highlight 4,
    hatch 10 (anims 3 and 10-14 are not solid)."""
    s = Spr([[0, 0xFF202020, 0xFF8A5A28, 0xFFB07838, 0xFF5A3A18, 0xFFFFE040, 0xFF505050,
              0xFF9A9A60, 0xFF303030]])
    crate = s.frame(None, [(s.mod(block(12, 12, 3, 4).rect(5, 1, 2, 10, 4)), -6, -12)])
    barrel = s.frame(None, [(s.mod(block(10, 12, 2, 1).rect(1, 3, 8, 1, 4).rect(1, 8, 8, 1, 4)), -5, -12)])
    burst = [s.frame(None, [(s.mod(block(n, n, 5, 3)), -n // 2, -n // 2 - 6)]) for n in (6, 10, 12)]
    debris = s.frame(None, [(s.mod(block(12, 5, 8, 6)), -6, -5)])
    switch = s.frame(None, [(s.mod(block(14, 14, 0, 5).box(1, 1, 12, 12, 5)), -7, -12)])
    hatch = s.frame(None, [(s.mod(block(8, 8, 7, 1).rect(1, 3, 6, 1, 1)), -4, -6)])
    s.anim(0, [(crate, 8)])
    s.anim(1, [(barrel, 8)])
    s.anim(2, [(b, 1) for b in burst])
    s.anim(3, [(debris, 8)])
    s.anim(4, [(switch, 2), (s.frame(None, []), 1)])
    for a in range(5, 10):
        s.anim(a, [(crate, 8)])
    for a in range(10, 15):
        s.anim(a, [(hatch, 8)])
    return s.blob()


def blast_sprite():
    """Sprite 3: anim 0 explosion (frame 1 leaves a scorch mark, frame 2 hurts), anim 1 scorch."""
    s = Spr([[0, 0xFFFFF080, 0xFFFFB020, 0xFFE05010, 0xFF602010, 0xFF282420]])
    fr = [s.frame(None, [(s.mod(block(n, n, c, e)), -n // 2, -n // 2 - 4)])
          for n, c, e in ((8, 1, 2), (16, 2, 3), (24, 3, 2), (16, 4, 3))]
    s.anim(0, [(x, 1) for x in fr])
    s.anim(1, [(s.frame(None, [(s.mod(block(12, 6, 5)), -6, -3)]), 8)])
    return s.blob()


def grenade_sprite():
    """Sprite 5: anim 8 = grenade in flight."""
    s = Spr([[0, 0xFF101010, 0xFF305020]])
    g = s.frame(None, [(s.mod(block(4, 4, 2, 1)), -2, -4)])
    for a in range(9):
        s.anim(a, [(g, 2)])
    return s.blob()


def hud_sprite():
    """Sprite 6: HUD frames 4-9, 12, 13 (fixed numbers), markers, pickups, mine, zone boxes."""
    W, K, R, Y, G, D, GR, O, BR = 1, 2, 3, 4, 5, 6, 7, 8, 9
    s = Spr([[0, 0xFFFFFFFF, 0xFF000000, 0xFFE02020, 0xFFF0D020, 0xFF909090, 0xFF404040,
              0xFF30A030, 0xFFF08020, 0xFF906030]])
    t = s.mod(Canvas(1, 1))
    def cross(n, th):  # red cross on white
        c = (n - th) // 2
        return s.mod(block(n, n, W, K).rect(1, c, n - 2, th, R).rect(c, 1, th, n - 2, R))
    s.frame(0, [(s.mod(block(7, 7, 0, R)), -3, -10)])  # target marker
    s.frame(1, [(s.mod(block(9, 3, Y, K)), -4, -2)])  # reload marker on
    s.frame(2, [(s.mod(block(9, 3, D, K)), -4, -2)])  # reload marker off
    s.frame(3, [(s.mod(Canvas(7, 7).rect(3, 0, 1, 7, W).rect(0, 3, 7, 1, W)), -3, -3)])
    # 4: bottom bar health icon; origin = bottom-right of a 121 x 15 box (drawn both ways)
    s.frame(4, [(t, -121, -15), (cross(9, 3), -119, -12), (t, -1, -1)])
    s.frame(5, [(s.mod(block(9, 6, G, K).rect(6, 3, 2, 3, K)), 0, 0)])  # weapon icon
    s.frame(6, [(s.mod(block(8, 9, W, K).rect(2, 3, 4, 1, G).rect(2, 5, 4, 1, G)), 0, 0)])
    key = s.mod(block(9, 9, D, G))  # 7: keypad picture
    keys = [(-16, 22), (0, 16), (16, 22), (-24, 36), (21, 36), (-16, 50), (0, 56), (16, 50)]
    s.frame(7, [(t, -28, 0), (t, 28, 63)] + [(key, x - 3, y - 7) for x, y in keys])
    heart = '.#.#.|#####|#####|.###.|..#..'.split('|')
    s.frame(8, [(s.mod(bitmap(heart, D)), 0, 0)])
    s.frame(9, [(s.mod(bitmap(heart, R)), 0, 0)])
    s.frame(10, [(s.mod(Canvas(7, 7).rect(3, 0, 1, 7, O).rect(0, 3, 7, 1, O)), -3, -3)])
    s.frame(11, [(cross(7, 1), -3, -7)])  # health pickup
    s.frame(12, [(s.mod(block(5, 5, Y, O)), 0, 0)])  # coin
    s.frame(13, [(s.mod(block(9, 6, Y, K).rect(4, 1, 1, 4, K).rect(2, 1, 5, 1, K)), 0, 0)])
    s.frame(14, [(s.mod(block(8, 6, BR, K).rect(1, 1, 6, 1, Y)), -4, -6)])  # ammo pickup
    s.frame(15, [(s.mod(block(5, 5, GR, K)), -2, -5)])  # grenade pickup
    s.frame(16, [(s.mod(block(6, 4, D, K).dot(2, 1, R).dot(3, 1, R)), -3, -3)])  # mine
    s.frame(17, [(t, 0, 0)])  # aim cursor (vector)
    s.anim(0, [(0, 4)])
    s.anim(12, [(1, 2), (2, 2), (1, 2), (2, 2)])
    s.anim(26, [(17, 1)])
    s.anim(37, [(3, 2)])
    s.anim(38, [(10, 2)])
    s.anim(39, [(11, 4)])
    s.anim(40, [(14, 4)])
    s.anim(41, [(15, 4)])
    s.anim(42, [(16, 4)])
    for a, (w, h) in ZONES.items():
        s.anim(a, [(zone_frame(s, w, h), 0)])
    return s.blob()


ZONES = {43: (32, 32), 44: (48, 48), 45: (16, 40), 46: (16, 80)}  # sprite-6 zone anims


def impact_sprite():
    """Sprite 8: anim 0 bullet impact; door anim 6 closed (solid), 7 open."""
    s = Spr([[0, 0xFFFFFFFF, 0xFFF0D020, 0xFF808080, 0xFF5A6068, 0xFF2A2E33, 0xFFB0B0B0]])
    imp = [s.frame(None, [(s.mod(block(n, n, c)), -n // 2, -n // 2)]) for n, c in ((3, 1), (5, 2), (3, 3))]
    for a in range(6):
        s.anim(a, [(x, 1) for x in imp])
    door = s.mod(block(16, 8, 4, 5).rect(7, 1, 2, 6, 6))
    stub = s.mod(block(3, 8, 4, 5))
    s.anim(6, [(s.frame(None, [(door, -8, -8)]), 8)])
    s.anim(7, [(s.frame(None, [(stub, -8, -8), (stub, 5, -8)]), 8)])
    return s.blob()


def prop_sprite():
    """Sprite 10: a solid crate."""
    s = Spr([[0, 0xFF202020, 0xFF7A5A30]])
    s.anim(0, [(s.frame(None, [(s.mod(block(12, 12, 2, 1)), -6, -12)]), 8)])
    return s.blob()


# --- menu art (/mm)

def title_sprite():
    s = Spr([[0, 0xFF101830, 0xFF182440, 0xFFF0C040, 0xFF000000, 0xFF3060D0]])
    bg = s.mod(block(16, 16, 1).rect(0, 15, 16, 1, 2).rect(15, 0, 1, 16, 2))
    parts = [(bg, x, y) for y in range(0, 128, 16) for x in range(0, 128, 16)]
    for word, scale, y in (('STEALTH', 3, 24), ('OPS', 5, 52)):
        width = sum((len(FONT[c].split('|')[0]) + 1) * scale for c in word) - scale
        x = (128 - width) // 2
        for c in word:
            parts.append((s.mod(glyph(c, 4, scale)), x + 1, y + 1 - scale))
            parts.append((s.mod(glyph(c, 3, scale)), x, y - scale))
            x += (len(FONT[c].split('|')[0]) + 1) * scale
    parts.append((s.mod(block(10, 16, 5, 4)), 59, 90))
    s.frame(0, parts)
    return s.blob()


def new_icon():
    s = Spr([[0, 0xFFF0D020, 0xFFC02020]])
    s.frame(0, [(s.mod(block(7, 7, 1, 2).dot(3, 2, 2).dot(3, 3, 2).dot(3, 5, 2)), 0, 0)])
    return s.blob()


def menu_backdrop():
    """Border around the (16, 6, 97, 106) panel; drawn with its top-left at (8, 1)."""
    s = Spr([[0, 0xFF402010, 0xFF804020]])
    t = s.mod(block(8, 8, 1, 2))
    parts = [(t, x, y) for x in list(range(0, 105, 8)) + [105] for y in (0, 110)]
    parts += [(t, x, y) for x in (0, 105) for y in range(8, 110, 8)]
    s.frame(0, parts)
    return s.blob()


def logo():
    w, h = 112, 40
    c = Canvas(w, h, 1).box(0, 0, w, h, 2).box(2, 2, w - 4, h - 4, 2)
    x = 12
    for ch in 'STEALTH OPS':
        g = glyph(ch, 3, 2)
        for yy in range(g.h):
            for xx in range(g.w):
                if g.px[yy * g.w + xx]:
                    c.dot(x + xx, 12 + yy, 3)
        x += g.w + 2
    cols = {1: (16, 24, 48), 2: (48, 96, 208), 3: (240, 192, 64)}
    return png(w, h, [[cols[c.px[y * w + x]] for x in range(w)] for y in range(h)])


# --- tiles and maps

TILES = '.#c,kEhx'  # tile t = module t of /c #0
TILE_FLAGS = bytes([0x00, 0x0E, 0x41, 0x00, 0x0C, 0x00, 0x00, 0x08])  # x: low cover, sight passes


def tile_sheet():
    s = Spr([[0xFF000000, 0xFF2A2E33, 0xFF353A40, 0xFF6E737A, 0xFF9AA0A8, 0xFF464A50, 0xFF4C5560,
              0xFF5E6A78, 0xFF7A5A30, 0xFF4E3818, 0xFF2E5A7A, 0xFF60C0E0, 0xFF2E6E3A, 0xFF58B868,
              0xFF8A8A50, 0xFF30343A]], flags=0)
    stripes = Canvas(8, 8, 6)
    for i in range(8):
        stripes.dot(i, i, 7).dot((i + 4) % 8, i, 7)
    for m in (Canvas(8, 8, 1).dot(1, 1, 2).dot(5, 5, 2),  # . floor
              Canvas(8, 8, 3).rect(0, 0, 8, 1, 4).rect(0, 7, 8, 1, 5).rect(0, 3, 8, 1, 5),  # # wall
              stripes,  # c cover
              Canvas(8, 8, 15).dot(3, 3, 1),  # , yard floor
              block(8, 8, 10, 5).rect(2, 2, 4, 3, 11),  # k console
              block(8, 8, 12, 13),  # E exit pad
              Canvas(8, 8, 1).box(1, 1, 6, 6, 14),  # h hatch
              block(8, 8, 8, 9).dot(2, 2, 9).dot(5, 5, 9)):  # x crate
        s.mod(m)
    return s.blob()


def carve(w, h, ops):
    g = [['#'] * w for _ in range(h)]
    for ch, x0, y0, x1, y1 in ops:
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                g[y][x] = ch
    return g


def map_entries(g):
    w, h = len(g[0]), len(g)
    head = struct.pack('<hhB', w, h, len(TILES)) + b''.join(struct.pack('<h', t) for t in range(len(TILES)))
    return [head, bytes(TILES.index(c) for row in g for c in row), bytes(w * h)]


# rows 0-4 are wall everywhere: the player's y is held at 40 px or more
STAGE0_MAP = carve(40, 24, [
    ('.', 1, 5, 11, 22), ('.', 13, 5, 23, 22), ('.', 25, 5, 38, 22),  # rooms A, B, C
    ('.', 12, 12, 12, 14), ('.', 24, 12, 24, 14),  # doorways
    ('#', 13, 9, 23, 9), ('.', 19, 9, 20, 9), ('k', 21, 5, 22, 5),  # locked store, door gap
    ('#', 13, 16, 21, 16), ('c', 15, 15, 17, 15), ('c', 19, 17, 21, 17),  # B: hall / back yard
    ('c', 20, 15, 20, 15),  # a dash away from the hall's strip
    ('x', 4, 9, 5, 10), ('c', 3, 9, 3, 10), ('c', 4, 11, 5, 11), ('c', 11, 7, 11, 8),
    ('c', 11, 17, 11, 18), ('x', 8, 17, 8, 18), ('c', 7, 17, 7, 18), ('c', 9, 17, 9, 18),
    ('h', 23, 21, 23, 21), (',', 25, 20, 38, 22), ('k', 30, 5, 31, 5), ('E', 35, 12, 37, 14),
    ('x', 28, 17, 28, 18), ('c', 27, 17, 27, 18), ('c', 29, 17, 29, 18)])

STAGE1_MAP = carve(40, 30, [
    ('.', 1, 5, 12, 28), ('.', 13, 19, 26, 28), ('.', 27, 5, 38, 28),  # west hall, yard, east hall
    ('#', 27, 18, 38, 18), ('.', 35, 18, 36, 18),  # ledge, door gap at 35-36
    ('.', 16, 11, 23, 16), ('.', 19, 17, 20, 18), ('k', 17, 11, 18, 11),  # store
    ('x', 5, 9, 6, 10), ('c', 5, 11, 6, 11), ('c', 4, 9, 4, 10), ('c', 12, 7, 12, 8),
    ('x', 8, 20, 9, 21), ('c', 8, 22, 9, 22), ('c', 7, 20, 7, 21),
    (',', 13, 19, 26, 28), ('x', 17, 22, 17, 24), ('c', 16, 22, 16, 24), ('c', 18, 22, 18, 24),
    ('x', 23, 25, 23, 26), ('c', 22, 25, 22, 26),
    ('k', 29, 5, 30, 5), ('E', 34, 6, 36, 8), ('x', 31, 22, 32, 22), ('c', 31, 23, 32, 23),
    ('h', 28, 20, 28, 20)])


# --- level records

def T(col, row):
    """Feet position (px) of an actor standing on tile (col, row)."""
    return col * 8 + 4, row * 8 + 6


def rec(kind, ident, xy, *params):
    assert 4 + len(params) <= 44 and 0 <= ident < 400
    f = (kind, ident) + tuple(xy) + params
    return struct.pack('<B', len(f)) + b''.join(struct.pack('<h', v) for v in f)


def actor(kind, ident, xy, type_id, opts=1, health=1, facing=0, anim=0, *config):
    return rec(kind, ident, xy, type_id, opts, health, facing, anim, *config)


def player(i, xy, facing):  # config[5] = 0: visible
    return actor(0, i, xy, 1, 1, 180, facing, 0, 0, 0, 0, 0, 0, 0)


def soldier(i, xy, facing, behaviour, routes=-1, type_id=100, alive=True, health=100):
    """config[1] behaviour digits, config[3] = routeA << 8 | routeB (-1 = stands), config[6] layer."""
    return actor(1, i, xy, type_id, 1 if alive else 0, health, facing, 0, 0, behaviour, 0, routes, 0, 0, 0)


def route(i, xy, *steps):
    """Route point: up to 4 steps of (facing, mode, wait ticks); mode 1 stand, 0 look around."""
    words = [((f + 8 * m) << 8) | w for f, m, w in steps] + [-1] * (4 - len(steps))
    return rec(100, i, xy, 0, 0, 0, 0, 0, *words)


def pickup(i, xy, type_id, alive=True):
    return actor(106, i, xy, type_id, 1 if alive else 0, 1, 0, {25: 39, 44: 40, 22: 41, 36: 42}[type_id])


def zone(i, xy, anim, talk=None, objective=0, goal=(-1, -1), enable=-1, watch=-1, marker=None):
    """Event zone (typeId 13 mode 14), box from sprite-6 anim; fires once (config[9] = 1).
    talk = (first, last) stageStrings[] lines, speakers strings[73] / strings[71] alternating."""
    first, last = talk if talk else (-1, -1)
    lv, name = marker if marker else (0, 0)
    cfg = [14, 0, 0, 1 if marker else 0, lv, name, goal[0], goal[1], enable, 1,
           first, last, 73, 71, objective, 1 if watch >= 0 else 0, watch, 0, 0]
    return actor(113, i, xy, 13, 1, 1, 0, anim, *cfg)


def end_zone(i, xy, hw, hh):  # typeId 13 mode 10: end of stage, off until a zone enables it
    return actor(113, i, xy, 13, 0, 1, 0, 0, 10, hw, hh)


def trigger(i, corner, mode, links=(), size=(8, 8), alive=True):
    """typeId 12; area = corner .. corner + size px; options 10 = persistent (wider update box)."""
    links = list(links) + [-1] * (6 - len(links))
    return actor(112, i, corner, 12, 11 if alive else 10, 1, 0, 0, mode, *links, *size)


def stage0():
    return b''.join([
        player(0, T(3, 13), 2),
        soldier(1, T(14, 20), 4, 2, routes=0x0001),  # patrols the back yard, routes 0 <-> 1
        route(0, T(14, 20), (4, 1, 16)), route(1, T(18, 20), (4, 1, 16)),
        soldier(2, T(21, 13), 2, 4),  # sentry, back to the hall
        actor(0, 3, T(9, 20), 2, 1, 1, 0, 83),  # hideout box (key 0)
        pickup(4, T(6, 7), 25), pickup(5, T(2, 20), 44), pickup(6, T(22, 7), 22),
        actor(2, 7, T(20, 19), 45, 1, 25, 0, 1),  # barrel
        pickup(8, T(20, 22), 36),  # mine
        actor(107, 9, (160, 80), 42, 1, 1, 0, 6, 0, 0, 0, 0, -1, 0),  # store door: script 0
        actor(2, 10, T(23, 21), 38, 1, 1, 0, 10, 6, 6, *T(26, 21)),  # hatch -> room C
        actor(202, 11, T(31, 6), 26, 1, 1, 0, 4, 20, 0, 0, 0, 0, 0, 0, 0, 0, 292, 108),  # switch
        soldier(12, T(34, 7), 4, 4, alive=False),  # appears at the console
        soldier(13, T(36, 20), 6, 2, type_id=109),  # reinforcement
        soldier(14, T(30, 17), 4, 4),  # where a vault over the column-28 crate lands
        rec(11, 0, T(33, 7)), rec(11, 0, T(33, 20)), rec(11, 0, T(37, 7)), rec(11, 0, T(37, 20)),
        zone(20, T(3, 13), 44, (0, 3), 64, goal=(100, 108)),
        zone(21, (100, 108), 45, (4, 7), 65, goal=T(21, 13)),
        trigger(22, (200, 96), 14, size=(16, 88)),  # checkpoint (hall door and hatch)
        zone(23, (216, 136), 46, (16, 19), 66, goal=T(31, 6)),  # ends the training rules
        trigger(24, (232, 48), 12, [12], size=(32, 24)),  # wakes guard 12
        zone(25, (252, 60), 43, (20, 21), 72, goal=(292, 108), enable=26),
        end_zone(26, (292, 108), 12, 12)])


def stage1():
    return b''.join([
        player(0, T(3, 7), 4),
        soldier(1, T(3, 14), 2, 2, routes=0x0203),
        route(2, T(3, 14), (2, 1, 12), (4, 0, 8)), route(3, T(10, 14), (6, 1, 12), (4, 0, 8)),
        soldier(2, T(9, 24), 6, 4),
        soldier(3, T(33, 25), 6, 3, type_id=101, health=120),  # armoured grenadier
        soldier(4, T(18, 21), 6, 4, alive=False),  # yard ambush, watched by zone 21
        soldier(5, T(36, 11), 4, 0, alive=False),  # woken by trigger 25
        soldier(6, T(35, 12), 6, 2, type_id=109),  # reinforcement
        soldier(19, T(25, 25), 2, 4),  # where a vault over the column-23 crate lands
        actor(0, 7, T(2, 20), 2, 1, 1, 0, 83),
        pickup(8, T(11, 6), 25), pickup(9, T(2, 27), 44), pickup(10, T(25, 27), 22),
        pickup(11, T(37, 20), 22), pickup(12, T(22, 21), 44, alive=False),
        actor(2, 13, T(30, 21), 45, 1, 25, 0, 1), actor(2, 14, T(7, 9), 45, 1, 25, 0, 1),
        pickup(15, T(11, 27), 36),
        actor(107, 16, (288, 152), 42, 1, 1, 0, 6, 0, 0, 0, 0, -1, 0),  # ledge door: script 0
        actor(2, 17, T(28, 20), 38, 1, 1, 0, 10, 6, 6, *T(28, 15)),  # ladder up the ledge
        actor(202, 18, T(30, 6), 26, 1, 1, 0, 4, 20, 0, 0, 0, 0, 0, 0, 0, 0, 284, 62),  # switch: pans to the pad
        rec(11, 0, T(30, 9)), rec(11, 0, T(30, 26)), rec(11, 0, T(37, 9)), rec(11, 0, T(37, 26)),
        zone(20, T(3, 7), 44, (0, 3), 71, goal=(128, 192), marker=(2, 70)),
        zone(21, (128, 192), 46, (4, 5), 74, goal=T(18, 21), enable=4, watch=4),  # camera lock
        trigger(22, (148, 168), 13, [4, -1, 23, 12]),  # yard clear -> 23, 12
        trigger(23, (150, 168), 11, alive=False),  # checkpoint
        zone(24, (224, 192), 46, (6, 7), 75, goal=T(30, 6)),
        trigger(25, (216, 80), 12, [5], size=(96, 16)),
        zone(26, T(35, 7), 43, (8, 11), 72, enable=27),
        trigger(27, T(35, 7), 15, alive=False)])  # ends the stage


def scripts(cam_x, cam_y):
    """Script 0 (run by the door): pan the camera to (cam_x, cam_y) and back, then script 1:
    a short freeze of the player with a sound."""
    pan = (bytes([43, 2, 1]) + struct.pack('<Bhh', 11, cam_x, cam_y) + bytes([12, 42, 16, 43, 2, 0, 44, 1]))
    pause = bytes([43, 0, 0, 43, 11, 4, 42, 8, 43, 0, 1])
    return bytes([2]) + b''.join(struct.pack('<h', len(b)) + b for b in (pan, pause))


# --- text

UI = [
    'LOADING', 'ENABLE SOUND?', 'NEW GAME', 'CONTINUE', 'NORMAL', 'EXTRAS', 'SOUND', 'HELP',
    'ABOUT', 'EXIT', 'OPTIONS', 'SETTINGS', 'PLAY', 'RESUME', 'RESTART', 'MAIN MENU', 'QUIT',
    'RETRY', 'PAUSED', 'YES', 'NO', 'LOCKED', 'ON', 'OFF', 'BACK', 'OK', 'NEXT', 'SKIP', 'MENU',
    'MISSION 1', 'MISSION 2', 'MISSION', 'TRAINING', 'DEPOT',
    '2 4 6 8: MOVE. 5: SHOOT, USE, TALK. STAND ON A STRIPED TILE BY A WALL TO TAKE COVER. '
    '0: PICK UP A BOX, CARRY IT, PUT IT DOWN. GUARDS STILL SEE YOU. '
    'SNEAK BEHIND A GUARD AND PRESS 5 TO TAKE HIM DOWN. LEFT SOFT KEY: PAUSE.',
    'HEALTH', 'AMMO', 'GRENADES', 'SCORE', 'TIME', 'KILLS', 'ALERTS', 'RANK', 'BONUS', 'TOTAL',
    'GAME OVER', 'CAUGHT', 'SPOTTED', 'HIDDEN', 'CLEAR', 'DANGER', 'ARE YOU SURE?',
    'THE DEPOT IS CLEAR. GOOD WORK, AGENT. THE END.', 'MISSION COMPLETE', 'WELL DONE',
    'TRY AGAIN', 'SAVED', 'ERASE ALL PROGRESS?', 'MORE MISSIONS WAIT IN THE EXTRAS MENU.',
    'CHECKPOINT', 'OBJECTIVE DONE', 'NEW OBJECTIVE', 'PRESS 5', 'NEW ORDERS', 'STEALTH OPS',
    'NORTH', 'EAST', 'SOUTH', 'WEST', 'TARGET', 'ENEMY', 'AGENT', 'COMMANDER', 'RADIO',
    'GUARD', 'SOLDIER', 'BARREL', 'MINE', 'DOOR', 'SWITCH', 'REPORT', 'OBJECTIVE', 'REWARD',
    'CREDITS', '2 4 6 8: MOVE   5: ACT']

STAGE_TEXT = [
    'Training camp. Learn to move unseen, take cover and slip past the guards.',
    'The fuel depot. Cross the yard, get past the patrols and reach the exit pad.',
    'Training Camp', 'The Fuel Depot']

ABOUT = ('STEALTH OPS^ A SMALL TOP DOWN STEALTH GAME. SNEAK PAST THE GUARDS, USE COVER '
         'AND REACH THE EXIT. THANK YOU FOR PLAYING.')

TIPS = [
    'STAY OUT OF THEIR LINE OF SIGHT.', 'STAND ON A STRIPED TILE BY A WALL TO TAKE COVER.',
    'PRESS 0 NEAR A BOX TO CARRY IT.', 'SHOOT A BARREL TO SET OFF A BLAST.',
    'WATCH YOUR STEP. MINES ARE BURIED HERE.', 'THAT DOOR IS LOCKED.',
    'SHOTS MAKE NOISE. GUARDS WILL COME TO LOOK.', 'GUARDS LOOK WHERE THEY FACE.',
    'MORE GUARDS ARRIVE WHEN THE ALARM GOES OFF.', 'THE RADAR POINTS TO YOUR NEXT GOAL.']


def names(count, lines):
    return [lines.get(i, TIPS[i % len(TIPS)]) for i in range(count)]


NAMES0 = names(79, {
    0: 'WELCOME TO THE TRAINING CAMP, AGENT.', 1: 'READY. WHAT IS THE PLAN?',
    2: 'CROSS THE CAMP WITHOUT BEING SEEN. THE EXIT PAD IS IN THE EAST ROOM.',
    3: 'UNDERSTOOD. MOVING OUT.',
    4: 'A GUARD STANDS AHEAD WITH HIS BACK TO YOU.', 5: 'CAN I SHOOT HIM?',
    6: 'NOT YET. YOU HAVE TRAINING ROUNDS. SNEAK UP BEHIND HIM AND PRESS 5.',
    7: 'GOT IT. QUIET AND CLOSE.',
    16: 'TRAINING IS OVER. YOUR RIFLE NOW FIRES LIVE ROUNDS.', 17: 'FINALLY. WHAT NEXT?',
    18: 'MORE GUARDS ARE COMING. USE THE SWITCH AT THE CONSOLE.', 19: 'ON MY WAY.',
    20: 'THIS IS THE CONSOLE. PRESS 5 AT THE SWITCH, THEN GO TO THE EXIT PAD.', 21: 'ON IT.',
    64: 'CROSS THE CAMP UNSEEN AND REACH THE EAST ROOM.',
    65: 'GET PAST THE GUARDS IN THE MIDDLE ROOM.',
    66: 'FIND THE CONSOLE AND USE THE SWITCH.',
    72: 'REACH THE GREEN EXIT PAD.'})

NAMES1 = names(86, {
    0: 'THIS IS THE FUEL DEPOT. GUARDS ARE EVERYWHERE.', 1: 'I SEE THEM. WHERE DO I GO?',
    2: 'HEAD SOUTH, THEN EAST THROUGH THE YARD. THE EXIT IS IN THE NORTH EAST.',
    3: 'COPY THAT.', 4: 'IT IS A TRAP! A GUARD BLOCKS THE YARD.', 5: 'THEN I WILL CLEAR THE WAY.',
    6: 'YOU ARE THROUGH. A LADDER LEADS UP THE LEDGE.', 7: 'I WILL FIND THE CONSOLE.',
    8: 'GOOD WORK. THE TRUCK WAITS AT THE PAD.', 9: "ON BOARD. LET'S GO.",
    10: 'HOLD ON TIGHT. WE LEAVE NOW.', 11: 'MISSION OVER. COMING HOME.',
    70: 'NIGHT RAID ON THE FUEL DEPOT', 71: 'CROSS THE DEPOT AND REACH THE EXIT PAD IN THE NORTH EAST.',
    72: 'GET TO THE GREEN EXIT PAD.', 74: 'DEFEAT THE GUARD IN THE YARD.',
    75: 'CROSS THE EAST HALL TO THE EXIT PAD.'})


def text_block(strings):
    return b''.join(s.encode('utf-8') + b'\0' for s in strings)


# --- sound

TONE = bytes.fromhex('024A3A400400052055 0000'.replace(' ', ''))  # OTA tone: one quarter-note E


# --- main

def check():
    assert (len(UI), len(STAGE_TEXT), len(NAMES0), len(NAMES1)) == (85, 4, 79, 86)
    for i in (2, 3, 5, 7, 8, 9, 12, 13, 14, 15, 16, 17, 81, 19, 20, 29, 30):
        assert UI[i] != UI[6], i
    for s in UI + STAGE_TEXT + [ABOUT] + NAMES0 + NAMES1:
        missing = set(s.upper()) - set(FONT)
        assert not missing, (s, missing)
    for g, data in ((STAGE0_MAP, stage0()), (STAGE1_MAP, stage1())):
        assert len(g) >= 13 and len(g[0]) >= 16
        pos = 0
        while pos < len(data):  # every placed thing stands on a walkable tile, below y 40
            n = data[pos]
            kind, ident, x, y = struct.unpack_from('<4h', data, pos + 1)
            pos += 1 + 2 * n
            if kind in (0, 1, 2, 11, 100, 106, 202):
                assert g[y // 8][x // 8] not in '#xk' and y > 40, (kind, ident, x, y)


def main():
    check()
    os.makedirs(OUT, exist_ok=True)
    write('logo.png', logo())
    write('sound', pack([TONE] * 9))
    write('font_spr', pack([font_sprite()]))
    write('Game_text', pack([text_block(UI), text_block(STAGE_TEXT), text_block([ABOUT]),
                             text_block(NAMES0), text_block(NAMES1)]))
    write('mm', pack([title_sprite(), new_icon(), menu_backdrop()]))
    write('c', pack([tile_sheet(), TILE_FLAGS]))
    write('a', pack(map_entries(STAGE0_MAP) + map_entries(STAGE1_MAP)))
    write('b', pack([stage0(), scripts(192, 20), stage1(), scripts(192, 20)]))
    spr = {0: player_sprite(), 1: soldier_sprite(), 2: objects_sprite(), 3: blast_sprite(),
           5: grenade_sprite(), 6: hud_sprite(), 8: impact_sprite(), 10: prop_sprite()}
    write('spr', pack([spr.get(i, b'') for i in range(12)]))
    red = list(SOLDIER)
    red[2:4] = [0xFFB83030, 0xFFE07060]
    grey = list(SOLDIER)
    grey[2:4] = [0xFF707880, 0xFFB0B8C0]
    write('spr_mm', pack([variant(red), variant(grey)]))


if __name__ == '__main__':
    main()
