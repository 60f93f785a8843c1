#!/usr/bin/env python3
"""Writes src/main/resources/gamelib.0, the game's data library, in the format its readers read
(Input, LevelTable, ObjectReader.load/readObject and the readFrom methods of the object classes).

Library:  int chunkSize (0 = all in one chunk), int totalLength, varint N, N ints: record offsets
          (offsets count from the start of the file, header included).
Record:   byte 0, int D + D varints (unused), int size, int count, then `size` objects written as
          readObject(tag 0, inline tag) reads them. `count` is the number of objects created while
          the record is read (top-level and nested).
Object:   varint 0 (new object) [+ tag byte when the reader asks for an inline tag] + its fields;
          varint 1 = null; varint 2+i = object i of the dependency records (in the order
          TileCache.expandIds lists them, each contributing its `size` objects), then object
          i - (sum of dependency sizes) created so far in this record.
Varint:   ObjectReader.readShort: 7 bits a byte, the low bit of a byte says another byte follows.

Art is a blank placeholder: every image is a one-colour indexed PNG, the font draws filled boxes.
Usage: python3 tools/gamelib.py [output file]
"""
import os
import struct
import sys
import zlib

W, H = 128, 160          # layout size (ClipPainter bounds in tetrispop)
LANGS = 5                # language offset L = 0..4 (SpeedTable languages 4, 5, 6, 8, 10)


class Out:
    """Byte writer for one record; `made` counts the objects created, `base` is the first
    reference number of this record's own objects (2 + the sizes of its dependencies)."""

    def __init__(self, base=2):
        self.b = bytearray()
        self.made = 0
        self.base = base

    def u8(self, v):
        self.b += struct.pack('>b' if v < 0 else '>B', v)

    def i16(self, v):
        self.b += struct.pack('>h', v)

    def i32(self, v):
        self.b += struct.pack('>i', v)

    def raw(self, data):
        self.b += data

    def vs(self, v):
        """ObjectReader.readShort"""
        if -64 <= v < 64:
            self.b.append((v << 1) & 0xFF)
        elif -8192 <= v < 8192:
            self.b += bytes([((v & 0x7F) << 1) | 1, ((v >> 7) << 1) & 0xFF])
        else:
            self.b += bytes([((v & 0x7F) << 1) | 1, (((v >> 7) & 0x7F) << 1) | 1, ((v >> 14) << 1) & 0xFF])

    def new(self, tag=None):
        """Start a new object; tag is written only where the reader reads an inline tag."""
        self.vs(0)
        if tag is not None:
            self.u8(tag)
        self.made += 1
        return self.made - 1

    def null(self):
        self.vs(1)

    def ref(self, n):
        """Reference to an existing object: n = dep(...) for a dependency's object, or
        self.base + i for object i created earlier in this record."""
        self.vs(n)


# ---- object writers (one per reader) ----------------------------------------------------------

def png_chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def image(o, w, h, rgb=(0, 0, 0), tag=2):
    """Tag 2 ImageResource.readFrom: int dataLength, varint palette entries, varint tRNS size, byte keep,
    IHDR data + CRC (17), IDAT length (4), IDAT data + CRC (dataLength - 21), then a tag 3 byte array:
    varint n, n*3 palette bytes + PLTE CRC."""
    o.new(tag)
    idat = zlib.compress(bytes(h * (w + 1)))          # filter 0, colour index 0 everywhere
    ihdr = png_chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    o.i32(len(idat) + 4 + 21)
    o.vs(1)
    o.vs(0)
    o.u8(0)
    o.raw(ihdr[8:])
    o.raw(png_chunk(b'IDAT', idat)[:4])
    o.raw(png_chunk(b'IDAT', idat)[8:])
    o.new()                                            # tag 3 byte array (no inline tag)
    o.vs(1)
    o.raw(png_chunk(b'PLTE', bytes(rgb))[8:])


def string(o, text, tag=None):
    """Tag 12 NullTerminatedString: varint length, bytes (with the terminating 0)."""
    data = text.encode('latin-1') + b'\0'
    o.new(tag)
    o.vs(len(data))
    o.raw(data)


def font(o, tag=23, box=(5, 7), line=10, gap=2, first=32, last=126, rgb=(0, 0, 0)):
    """Tag 23 Sound type 3 (Sound.loadFont): CharMetrics (tag 19) + SpriteFrames (tag 21).
    Glyph i = 8 varints: src x, y, w, h, offset x, y, advance, character code. Every glyph but the
    space is a filled box cut from a one-colour sheet."""
    o.new(tag)
    o.new(19)                                          # CharMetrics
    o.new()                                            # charMap: tag 17 = varint n, n*8 varints
    o.vs(last - first + 1)
    for c in range(first, last + 1):
        glyph_w = 0 if c == 32 else box[0]
        for v in (0, 0, glyph_w, box[1], 0, 0, box[0] + 1, c):
            o.vs(v)
    o.i32(2 + last - first + 1)                        # indexTable size
    o.u8(line)                                         # line height
    o.u8(gap)                                          # gap under the last line
    o.new(21)                                          # SpriteFrames
    o.new()                                            # frames (replaced by charMap): empty
    o.vs(0)
    image(o, box[0], box[1], rgb)                      # sheet


def widget(o, x, y, w, h, visible=1):
    """Widget.readFrom: varints x, y, w, h, byte visible."""
    for v in (x, y, w, h):
        o.vs(v)
    o.u8(visible)


def panel(o, x, y, w, h, children, tag=5):
    """Tag 5 Panel.readFrom: widget, varint offset x, y, byte clipped, byte layer, varint n,
    n child objects. Returns this object's number."""
    n = o.new(tag)
    widget(o, x, y, w, h)
    o.vs(0)
    o.vs(0)
    o.u8(0)
    o.u8(-1)
    o.vs(len(children))
    made = [c(o) for c in children]
    return n, made


def text(o, x, y, w, h, label, font_ref, align=1, wrap=0, tag=7):
    """Tag 7 TextItem.readFields: widget, text (tag 12, no inline tag), font (tag 23, no inline
    tag; here a reference), short align, varint (unused), short wrap."""
    n = o.new(tag)
    widget(o, x, y, w, h)
    if isinstance(label, int):
        o.ref(label)
    else:
        string(o, label)
    o.ref(font_ref)
    o.i16(align)
    o.vs(0)
    o.i16(wrap)
    return n


def switch(o, x, y, w, h, label, font_ref, command):
    """Tag 9 SwitchNode.readFrom: panel (one text child), target (null), bytes active, selected,
    pending, state, kind (the command the item sends)."""
    n, _ = panel(o, x, y, w, h, [lambda o: text(o, 0, 0, w, h, label, font_ref)], tag=9)
    o.null()
    for v in (1, 0, 0, 0, command):
        o.u8(v)
    return n


def menu(o, x, y, w, h, items, font_ref):
    """Tag 8 ListMenu (ListBox.readFrom): panel whose child is the viewport panel holding the
    items, down and up arrow (null), viewport (reference), byte vertical, byte centered,
    int count, int capacity, the items (references)."""
    item_h = 12
    kids = [lambda o, i=i, it=it: switch(o, 0, i * item_h, w, item_h, it[0], font_ref, it[1])
            for i, it in enumerate(items)]
    n, (view,) = panel(o, x, y, w, h, [lambda o: panel(o, 0, 0, w, h, kids)], tag=8)
    list_fields(o, (None, None), *view)
    return n


def list_fields(o, arrows, view_n, item_ns):
    """The list's fields after its panel: down and up arrow (reference or null), viewport,
    byte vertical, byte centered, int count, int capacity, the items."""
    for a in arrows:
        if a is None:
            o.null()
        else:
            o.ref(o.base + a)
    o.ref(o.base + view_n)
    o.u8(1)
    o.u8(0)
    o.i32(len(item_ns))
    o.i32(len(item_ns))
    for i in item_ns:
        o.ref(o.base + i)


def sprite(o, x, y, w, h, rgb=(40, 40, 160)):
    """Tag 1 SpriteActor (readSprite): widget, sprite image (inline tag 2), byte mirror flags."""
    n = o.new(1)
    widget(o, x, y, w, h)
    image(o, w, h, rgb)
    o.u8(0)
    return n


def integer(o, v):
    """Tag 15 Integer."""
    o.new(15)
    o.i32(v)


def music(o):
    """Tag 18 Sound (Sound.loadAudio): int format 1 (audio/midi), int length, the clip's bytes.
    A plain MIDI file of one silent bar (a tempo and the end of its track), looped."""
    track = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x83, 0, 0xFF, 0x2F, 0])
    data = b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', len(track)) + track
    o.new(18)
    o.i32(1)
    o.i32(len(data))
    o.raw(data)


# ---- records ----------------------------------------------------------------------------------
# Each record: (dependencies as TileCache.expandIds lists them, object writers). A dependency
# 'L102' is the language record 102 + L (all five hold the same number of objects).
# References to a dependency's objects: dep(deps, k, i).

FONT_DEPS = [91, 'L97']                                 # record 61
SCREEN_DEPS = [61, 'L102', 11]                          # records 62-65, 70, 71, 75, 76, 79, 80, ...

LABELS = ['Yes', 'No', 'Back', 'OK', 'Play', 'Options', 'Help', 'About', 'Quit', 'Menu',
          'English', 'Deutsch', 'Espanol', 'Francais', 'Italiano']
# Text record 107 + L: loadText(index) of the screens (titles and bodies), by index.
TEXTS = {15: 'Sound on?', 16: 'Main menu', 20: 'Language', 21: 'Sound'}


def dep(deps, k, i):
    """Reference number of object i of dependency k (an index into deps)."""
    return 2 + sum(len(RECORDS[_num(d)][1]) for d in deps[:k]) + i


def _num(d):
    return int(d[1:]) if isinstance(d, str) else d


def label(name):
    return dep(SCREEN_DEPS, 1, LABELS.index(name))


FONT = dep(SCREEN_DEPS, 0, 0)                           # record 61 object 0


def screen(*parts):
    """Layout record of a GameScreen: object 0 is the root panel. GameScreen puts the title text
    into its first text item and the body text into its second one."""
    return SCREEN_DEPS, [lambda o: panel(o, 0, 0, W, H, [background] + list(parts))]


def background(o):
    return sprite(o, 0, 0, W, H, (255, 255, 255))


def title(o):
    return text(o, 0, 4, W, 12, '', FONT)


def body(o):
    return text(o, 4, 40, W - 8, 60, '', FONT, wrap=1)


def softkeys(left, right):
    return [lambda o: text(o, 2, H - 14, 60, 12, label(left), FONT, align=0),
            lambda o: text(o, W - 62, H - 14, 60, 12, label(right), FONT, align=2)]


def splash(name):
    return screen(lambda o: text(o, 0, H // 2 - 6, W, 12, name, FONT))


RECORDS = {
    0: ([], [lambda o: sprite(o, W // 2 - 8, H // 2 - 8, 16, 16)]),        # startup sprite
    1: ([], [music]),                                                       # music (SoundState)
    10: ([], [lambda o: string(o, '', 12)]),                                # product categories
    11: ([], [lambda o: font(o)]),
    17: ([], [lambda o: font(o)]),
    61: (FONT_DEPS, [lambda o: font(o)]),
    91: ([17], [lambda o: font(o), lambda o: font(o, rgb=(200, 0, 0))]),  # normal, selected item
    62: splash('Logo'),                                                    # screen 4 (6000 ms)
    63: splash('Presents'),                                                # screen 2 (3000 ms)
    64: splash('Title'),                                                   # screen 3 (3000 ms)
    80: screen(title, body, *softkeys('Yes', 'No')),                       # screen 6
}


# ---- the menus (records 65, 69-71, 73, 75, 76, 81, 85, 87, 89, 90) ------------------------------
# Language L of the text records: 0 de, 1 en, 2 es, 3 fr, 4 it (PlayField.supportedLocales).
WORDS = {'Yes': 'Ja Yes Si Oui Si', 'No': 'Nein No No Non No', 'Back': 'Zurueck Back Atras Retour Indietro',
         'Play': 'Spielen Play Jugar Jouer Gioca', 'Options': 'Optionen Options Opciones Options Opzioni',
         'Help': 'Hilfe Help Ayuda Aide Aiuto', 'Quit': 'Ende Quit Salir Quitter Esci',
         'Main menu': 'Hauptmenue Main_menu Menu Menu Menu', 'Language': 'Sprache Language Idioma Langue Lingua'}
MENU_LABELS = ['About', 'Buy', 'More games', 'Sound on', 'Sound off', 'Control 1', 'Control 2',
               'Control 3', 'Ghost on', 'Ghost off', 'Language', 'Reset', 'How to play', 'Controls',
               'Tips', 'Hints', 'Info', 'Resume']
LABELS += [n for n in MENU_LABELS if n not in LABELS]
TEXTS.update({k: v for k, v in {1: 'Hints', 3: 'Are you sure?', 4: 'Help', 6: 'How to play',
              8: 'Quit the game?', 9: 'Back to the menu?', 10: 'Reset all?', 13: 'About',
              14: 'Visit the web site?', 17: 'Controls', 18: 'Tips', 22: 'Options'}.items()
              if k not in TEXTS})


def tr(L, s):
    return WORDS[s].split()[L].replace('_', ' ') if s in WORDS else s


for L in range(LANGS):
    RECORDS[102 + L] = (['L97'], [lambda o, s=tr(L, s): string(o, s, 12) for s in LABELS])
    RECORDS[107 + L] = (['L97'], [lambda o, i=i, L=L: string(o, tr(L, TEXTS.get(i, 'Text %d' % i)), 12)
                                  for i in range(90)])

MENU_DEPS = SCREEN_DEPS + [85]


def icon(o, cell):
    """Tag 10 SpriteActor (kind 2): widget, no image, flags, the icons of record 85 (object 58)
    as its tile map, its cell."""
    o.new(10)
    widget(o, 0, 0, 8, 8)
    o.null()
    o.u8(0)
    o.ref(dep(MENU_DEPS, 3, 58))
    o.i32(cell)


def node(o, x, y, w, h, children, kind):
    """Tag 9 SwitchNode: a panel, then target (null), active, selected, pending, state, kind."""
    n, _ = panel(o, x, y, w, h, children, tag=9)
    o.null()
    for v in (1, 0, 0, 0, kind):
        o.u8(v)
    return n


def reel_menu(o, x, y, w, items):
    """The main menu's list (tag 8): each item holds its label and its icon (the reel's symbol);
    child 1 of the list is the reel's lamp, then the up and down arrows."""
    item_h = 12
    kids = [lambda o, i=i, it=it: node(o, 0, i * item_h, w, item_h, [
        lambda o: text(o, 10, 0, w - 10, item_h, label(it[0]), FONT, align=0),
        lambda o: icon(o, i)], it[1]) for i, it in enumerate(items)]
    arrow = lambda o: node(o, w - 8, 0, 8, 8, [], 0)
    n, (view, lamp, up, down) = panel(o, x, y, w, item_h * len(items), [
        lambda o: panel(o, 0, 0, w, item_h * len(items), kids), lambda o: icon(o, 0), arrow, arrow], tag=8)
    list_fields(o, (down, up), *view)
    return n


MAIN_MENU = [('Play', 19), ('Options', -14), ('Help', -13), ('About', -12), ('Buy', -23),
             ('More games', -24), ('Quit', -15)]


def main_menu(o):
    return panel(o, 0, 0, W, H, [background, title, body, lambda o: reel_menu(o, 14, 24, W - 16, MAIN_MENU)])


def strip(o):
    """Tag 16 ChildList: int position, byte wrap, int rate (16.16), int n, its actors (none)."""
    o.new(16)
    o.i32(0)
    o.u8(1)
    o.i32(1 << 16)
    o.i32(0)


def holder(o, i):
    return panel(o, 0, i * 12, 10, 12, [lambda o: sprite(o, 0, 0, 1, 1), lambda o: sprite(o, 0, 0, 1, 1)])


def flag(o, v):
    o.new(24)
    o.u8(v)


# SpinController.init: offset, symbol height, extra length, slowdown, speed, start speed (ints),
# the strip, bonus.
REEL_PARAMS = [lambda o, v=v: integer(o, v) for v in (0, 12, 0, 6, 8, 16)] + [strip, lambda o: flag(o, 0)]
BOX = lambda o: panel(o, 0, 0, 10, 10, [])
# Record 85, the menus' reels: 0-7 and 37-44 the parameters of types 11/16 and 8, 8-36 and 45-55
# the symbol holders, 56/65/70 each part's frame count, frames, motion, lamp panel and frame panel
# (67-69 shared), 58 the menus' icons, 74 the root panel.
RECORDS[85] = ([], REEL_PARAMS + [lambda o, i=i: holder(o, i) for i in range(29)] + REEL_PARAMS
               + [lambda o, i=i: holder(o, i) for i in range(11)]
               + [lambda o: integer(o, 1), lambda o: tiles(o, 8, 2, cells=3),
                  lambda o: tiles(o, 8, 8, (200, 0, 0), cells=8)] + [lambda o: integer(o, 0)] * 6
               + [lambda o: integer(o, 1), lambda o: tiles(o, 8, 2, cells=3), strip, BOX, BOX]
               + [lambda o: integer(o, 0), strip, BOX, BOX, lambda o: panel(o, 2, 24, 10, 84, [])])
assert len(RECORDS[85][1]) == 75


def menu_screen(items):
    return screen(title, body, lambda o: menu(o, 10, 20, W - 20, 12 * len(items),
                                        [(label(n), k) for n, k in items], FONT))


def page(*parts):
    return screen(title, body, *parts)


RECORDS[69] = (MENU_DEPS, [main_menu])                                     # screen 8
RECORDS[65] = menu_screen([(n, 0) for n in ('Deutsch', 'English', 'Espanol', 'Francais', 'Italiano')])
RECORDS[71] = menu_screen([('Sound on', -34), ('Sound off', -35), ('Control 1', 8), ('Control 2', 7),
                           ('Control 3', 6), ('Ghost on', 10), ('Ghost off', 9), ('Language', -6),
                           ('Reset', -29)])                                # screen 9: options
RECORDS[70] = menu_screen([('How to play', 26), ('Controls', 21), ('Tips', 24), ('Hints', -20),
                           ('Info', -19)])                                 # screen 10: help
for R in (73, 81, 87, 89, 90):                                             # screens 16, 19, 20, 21, 24
    RECORDS[R] = page()
RECORDS[75] = page(*softkeys('OK', 'Back'))                                # screens 13 (tip), 23
RECORDS[79] = page(*softkeys('OK', 'Menu'))                                # screens 15, 14 (ending)
RECORDS[76] = page(*softkeys('Yes', 'No'))                                 # confirmations 25-30
RECORDS[88] = menu_screen([('Resume', -44), ('Menu', -16)])                 # screen 12: pause
TEXTS[19] = 'Paused'


# ---- the play screen (records 77, 78, 48, 40, 43 and the level records 26-39) ------------------

def curve(o, keys=((0, 0),), channels=1, tag=6):
    """Tag 6 short[] key-frame curve (PlayField.createCurve): keys, channels, width 2, shift 0,
    interpolate 1, period 0, cache -1, key times, then the values of each key."""
    o.new(tag)
    data = [len(keys), channels, 2, 0, 1, 0, -1] + [k[0] for k in keys] + [v for k in keys for v in k[1:]]
    o.vs(len(data))
    for v in data:
        o.vs(v)


def tiles(o, w=6, h=6, rgb=(90, 90, 90), cells=8, tag=21):
    """Tag 21 SpriteFrames: frames (n * 8 varints: src x, y, w, h, offset x, y, width, height),
    all cells cut from one blank one-colour sheet."""
    o.new(tag)
    o.new()
    o.vs(cells)
    for _ in range(cells):
        for v in (0, 0, w, h, 0, 0, w, h):
            o.vs(v)
    image(o, w, h, rgb)


def ranges(o):
    """A timer slot (SlotManager.readSlot) is a tag 13 RangeList (int position, byte wrap, int
    rate, int children, varint n shorts), then its tag 15 duration."""
    o.new(13)
    o.i32(0)
    o.u8(1)
    o.i32(0)
    o.i32(0)
    o.vs(0)


def image_shared(o, w, h, palette):
    """A tag 2 image whose palette is an object made before (palette = its reference)."""
    o.new(2)
    idat = zlib.compress(bytes(h * (w + 1)))
    o.i32(len(idat) + 4 + 21)
    o.vs(1)
    o.vs(0)
    o.u8(0)
    o.raw(png_chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))[8:])
    o.raw(png_chunk(b'IDAT', idat)[:4])
    o.raw(png_chunk(b'IDAT', idat)[8:])
    o.ref(palette)


COLOURS = [(0, 200, 200), (220, 200, 0), (160, 0, 200), (0, 180, 0), (200, 0, 0), (0, 0, 200), (230, 120, 0)]
PLAY_DEPS = [61, 'L107', 48, 67, 68, 66, 49, 78, 2, 42]
PLAY_FONT = dep(PLAY_DEPS, 0, 0)


def play_root(o):
    """Record 77 object 0: the root panel: background, the board (the renderer's nine layers), the hold box,
    the status line and the combo box (frame, panel, label)."""
    # the board's nine layers: 1-7 the cells (6 the held piece, moved into the hold box), 0 mode 12's
    # targets, 8 the effects in the screen's coordinates (a hard drop's shake leaves 8 at 0, 0)
    cells = lambda o: panel(o, 32, 17, 66, 126, [])
    board = lambda o: panel(o, 0, 0, W, H, [lambda o: panel(o, 32, 0, 66, H, [])] + [cells] * 5
                            + [lambda o: panel(o, 0, 0, 28, 24, []), cells, lambda o: panel(o, 0, 0, W, H, [])])
    hold = lambda o: panel(o, 100, 20, 28, 24, [])
    status = lambda o: switch(o, 0, 146, W, 12, '', PLAY_FONT, 0)
    combo = lambda o: panel(o, 100, 60, 28, 26, [lambda o: panel(o, 0, 0, 28, 26, [
        lambda o: text(o, 0, 0, 28, 26, '', PLAY_FONT, wrap=1)])])
    panel(o, 0, 0, W, H, [background, board, hold, status, combo])


def bonus_sprite(o):
    """Tag 10 SpriteActor (kind 2): widget, no image, flags, a tile set, cell 0."""
    o.new(10)
    widget(o, 40, 60, 48, 12, 0)
    o.null()
    o.u8(0)
    tiles(o, 48, 12)
    o.i32(0)


def pieces_frames(o):
    """Object 83: the trail frames (their sheet is swapped for 84 + palette); its sheet's palette
    is shared by the sheets 84-90."""
    tiles(o, 6, 6)
    PALETTE[0] = o.base + o.made - 1


PALETTE = [0]

ZERO = lambda o: integer(o, 0)
PLAY = ([play_root] + [ZERO] * 41 + [lambda o: curve(o, ((0, 0, 0), (300, 0, 0)), 2)] * 3
        + [lambda o, n=n: string(o, n, 12) for n in ('Spin', 'Spin single', 'Spin double', 'Tetris',
                                                      'Spin B2B', 'Spin single B2B', 'Tetris B2B')]
        + [ZERO] + [lambda o: curve(o, ((0, 0), (150, 0)))] * 7
        # 60 + c: a locked piece's flash (PlayField.flashPiece) sets its cells' colour, so it ends in c
        + [lambda o, c=c: curve(o, ((0, c), (50, c))) for c in range(7)] + [ZERO] * 15
        + [bonus_sprite, pieces_frames])
PLAY += [lambda o: image_shared(o, 6, 6, PALETTE[0])] * 7
PLAY += [lambda o: panel(o, 0, 0, 6, 6, [lambda o: panel(o, 0, 0, 6, 6, [])] * 3)] * 4
PLAY += [lambda o: panel(o, 0, 0, 6, 6, [])] * 4


def level_record(goal, speeds, limit, ranks, extra=None):
    """Level record of a game mode: four ints per level (speed, time limit in ms, the two rank
    thresholds), 8 levels, then the mode's goal (lines) and its timer period."""
    objs = []
    for speed in speeds:
        for v in (speed, limit, ranks[0], ranks[1]):
            objs.append(lambda o, v=v: integer(o, v))
    objs += [lambda o: integer(o, goal), lambda o: integer(o, 10000)]
    return [], objs + (extra or [])


RECORDS[77] = (PLAY_DEPS, PLAY)
RECORDS[78] = ([], [lambda o: curve(o, ((0, 0), (650, 0)))] * 23)
RECORDS[48] = ([], [lambda o, i=i: tiles(o, rgb=COLOURS[i % 7]) for i in range(37)])
RECORDS[43] = ([], [lambda o: curve(o, ((0, 0), (200, 0)))] * 2)
RECORDS[44] = ([], [lambda o: curve(o, ((0, 0), (1950, 0)))])
RECORDS[40] = ([], [lambda o: panel(o, 0, 0, 60, 2, []), ranges, lambda o: integer(o, 500), ranges,
                    lambda o: integer(o, 500), lambda o: panel(o, 0, 0, 0, 2, []),
                    lambda o: panel(o, 0, 0, 10, 10, [])])
PAIR = lambda o: curve(o, ((0, 0, 0), (300, 0, 0)), 2)
ONE = lambda o: curve(o, ((0, 0), (200, 0)))
# Per mode (PlayField.setupMode): object 34 its starting values, in the order the PlayField
# constructor clears them; 35 and 36 its pop and mark curves; 37 and 38 mode 3's water-line
# marker, mode 12's target tiles and pop curve; 39 its timer slots (layer, duration, size).
MODES = {
    1: ([30, 36, 3, -1], [24, 600, 0, 13, 200, 200]),  # rows 30-36 hold 3 marked blocks; any bottom cell
    2: ([2, 1, 6], []),                               # colours 0..2 of (1, 6, 3); 1 slides left, 6 right
    3: ([20, 0, 0, 0, 1, 0, 28], [40, 1950, 200]),    # top row 20; a cleared row lifts the line (row 28) by 1
    5: ([100, 10, 3, 3, 500, 0, 100, 200, 300, 400, 500], [27, 50, 200]),  # value 100, -10 a row after 3; 200: every cell
    6: ([3, 0, 3, 1, 16], [15, 350, 10]),             # rain of 1-3 blocks every 3 pieces
    7: ([1, 1, 2, 0], []),                            # a garbage row (1-2 holes) each timer period
    9: ([0, 32, 38, 3, 0], [15, 350, 4, 26, 500, 4]),  # 3 buried blocks in rows 32-38 to dig out
    11: ([34, 0, 3, 4, 3, 0], [14, 1000, 15, 15, 1000, 3, 12, 1000, 3]),  # 3 bases (rows 34-39), columns of 4
    12: ([3, 1, 2, 0], []),                           # 3 rows rise, 1-2 gaps each; a piece in row 39 wins
    13: ([0, 0, 37, 37, 2, 1, 0, 1, 4, 6], [20, 500, 0, 22, 500, 0]),  # join row 37's sides in colour 1
    14: ([30, 5, 38, 36], []),                        # 5 blocks in rows 30-38, open floor
}
LEVELS = [10, 13, 1, 9, 7, 5, 14, 3, 2, 6, 0, 4, 11, 12]   # the mode of records 26-39 (PlayField.resourceId)
for R in range(26, 40):
    values, slots = MODES.get(LEVELS[R - 26], ([], []))
    pop = ONE if LEVELS[R - 26] in (1, 5) else PAIR                # one channel where queueSprite plays it
    extra = [lambda o, v=values: course(o, v), pop, pop, ZERO, ZERO, lambda o, v=slots: course(o, v)]
    RECORDS[R] = level_record(0 if R == 30 else 10, [1, 2, 3, 4, 5, 6, 7, 8], 180000, (90000, 150000), extra)
RECORDS[33][1][37] = lambda o: panel(o, 0, 0, 60, 1, [lambda o: sprite(o, 0, 0, 60, 1)])  # mode 3: water line
RECORDS[39][1][37:39] = [lambda o: tiles(o, cells=3), PAIR]                            # mode 12: targets, pop
for R in (82, 85):
    RECORDS.setdefault(R, ([], []))
# Screen 11, the courses (GameScreen.chooseCourse): COURSES[phase] lists the courses (cells) of
# each of the 8 phases, a course being the ids of its rounds (game modes 0-7, 9-14 as ids 0-13).
# Object 0 the layout (one menu item per course), 1 the total the progress percentage divides by
# (3 per course of phases 0-6), 2 + phase * 4 + cell a course (tag 6 short[]) or null.
COURSES = [[[0, 0, 0], [0, 1, 2]], [[3, 4, 5], [6, 7, 8]], [[9, 10, 11], [12, 13, 0]],
           [[1, 3, 5], [7, 9, 11], [13, 2, 4]], [[6, 8, 10], [12, 0, 1], [2, 3, 4]],
           [[5, 6, 7], [8, 9, 10], [11, 12, 13]], [[0, 2, 4], [6, 8, 10], [12, 1, 3]],
           [[5, 7, 9, 11, 13]]]


def course(o, rounds):
    o.new(6)
    o.vs(len(rounds))
    for v in rounds:
        o.vs(v)


COURSE_FONT = dep([82, 61], 1, 0)
RECORDS[72] = ([82, 61, 'L102', 11, 85], [lambda o: panel(o, 0, 0, W, H, [background, lambda o: text(
    o, 0, 4, W, 12, '', COURSE_FONT), lambda o: text(o, 0, H - 12, W, 12, '', COURSE_FONT),
    lambda o: menu(o, 14, 20, W - 28, H - 24, [
        ('Course %d-%d' % (p + 1, c + 1), -54) for p in range(8) for c in range(len(COURSES[p]))],
        COURSE_FONT)]), lambda o: integer(o, 3 * sum(len(c) for c in COURSES[:7]))])
RECORDS[72][1].extend(lambda o, r=(COURSES[i // 4] + [None] * 4)[i % 4]: course(o, r) if r else o.null()
                      for i in range(32))
TEXTS.update({0: 'Courses', 32: 'Rank C, done ', 33: 'Rank B, done ', 34: 'Rank A, done ', 35: 'Rank S, done '})
# A round's texts: the lost and won lines (GameScreen.playRound: 5, 24 + rank), the time (GameHud
# variant 2: 7) and each mode's title (PlayField.getTitle: 36 + 4 * (level record - 26)).
TEXTS.update({5: 'Round lost', 7: 'Time', 24: 'Won, rank A', 25: 'Won, rank B', 26: 'Won, rank C'})
TEXTS.update({36 + 4 * i: t for i, t in enumerate(['Sprint', 'Chain', 'Marked', 'Dig', 'Rising', 'Count',
              'Drop in', 'Water', 'Slide', 'Rain', 'Classic', 'Speed', 'Bases', 'Pop'])})
for R in (66, 49, 2, 42):
    RECORDS.setdefault(R, ([], []))
HUD_FONT = dep([66, 61], 1, 0)
HUD_TEXT = lambda o, y, h=12, wrap=0: text(o, 0, y, 32, h, '', HUD_FONT, align=2, wrap=wrap, tag=7)  # left of the board
for R in (67, 68):                                     # GameHud: 0 panel, 1 title, 2-5 buttons, 6 value; 67 time, 68 goal
    RECORDS[R] = ([66, 61, 'L107'], [
        lambda o, y=64 if R == 67 else 20: panel(o, 0, y, 32, 36, [lambda o: HUD_TEXT(o, 0, 24, 1), lambda o: HUD_TEXT(o, 24)]),
        lambda o: o.ref(o.base + 1), lambda o: panel(o, 0, 0, 28, 30, []), lambda o: tiles(o),
        lambda o: panel(o, 0, 0, 28, 30, []), lambda o: tiles(o), lambda o: o.ref(o.base + 3),
        lambda o: panel(o, 0, 0, 28, 30, []), ZERO, lambda o: HUD_TEXT(o, 0), lambda o: HUD_TEXT(o, 12)])
COUNT = 117                                            # records 0..116 (112 + L is the last)


def record(num):
    deps, objects = RECORDS.get(num, ([], []))
    o = Out(2 + sum(len(RECORDS.get(_num(d), ([], []))[1]) for d in deps))
    for write in objects:
        write(o)
    return b'\0' + struct.pack('>iii', 0, len(objects), o.made) + bytes(o.b)


def library():
    head = Out()
    head.vs(COUNT)
    bodies = [record(n) for n in range(COUNT)]
    start = 8 + len(head.b) + 4 * COUNT
    offsets, pos = [], start
    for b in bodies:
        offsets.append(pos)
        pos += len(b)
    return struct.pack('>ii', 0, pos) + bytes(head.b) + struct.pack('>%di' % COUNT, *offsets) + b''.join(bodies)


if __name__ == '__main__':
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    path = sys.argv[1] if len(sys.argv) > 1 else os.path.join(root, 'src', 'main', 'resources', 'gamelib.0')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    data = library()
    with open(path, 'wb') as f:
        f.write(data)
    print('%s: %d bytes, %d records' % (path, len(data), COUNT))
