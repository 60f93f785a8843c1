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
LANGS = 5                # language offset L = 0..4 (SpeedTable sizes 4, 5, 6, 8, 10)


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
    """Tag 2 ImageResource.readFrom: int decLen, varint palette entries, varint tRNS size, byte keep,
    IHDR data + CRC (17), IDAT length (4), IDAT data + CRC (decLen - 21), then a tag 3 byte array:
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
        bw = 0 if c == 32 else box[0]
        for v in (0, 0, bw, box[1], 0, 0, box[0] + 1, c):
            o.vs(v)
    o.i32(2 + last - first + 1)                        # widthTable size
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
    """Tag 8 ListMenu (ListMenu2.readFrom): panel whose child is the viewport panel holding the
    items, down and up arrow (null), viewport (reference), byte vertical, byte centered,
    int count, int capacity, the items (references)."""
    ih = 12
    kids = [lambda o, i=i, it=it: switch(o, 0, i * ih, w, ih, it[0], font_ref, it[1])
            for i, it in enumerate(items)]
    n, (view,) = panel(o, x, y, w, h, [lambda o: panel(o, 0, 0, w, h, kids)], tag=8)
    vn, item_ns = view
    o.null()
    o.null()
    o.ref(o.base + vn)
    o.u8(1)
    o.u8(0)
    o.i32(len(items))
    o.i32(len(items))
    for i in item_ns:
        o.ref(o.base + i)
    return n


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
    10: ([], [lambda o: string(o, '', 12)]),                                # product categories
    11: ([], [lambda o: font(o)]),
    17: ([], [lambda o: font(o)]),
    61: (FONT_DEPS, [lambda o: font(o)]),
    91: ([17], [lambda o: font(o), lambda o: font(o, rgb=(200, 0, 0))]),  # normal, selected item
    62: splash('Logo'),                                                    # screen 4 (6000 ms)
    63: splash('Presents'),                                                # screen 2 (3000 ms)
    64: splash('Title'),                                                   # screen 3 (3000 ms)
    65: screen(title, body, lambda o: menu(o, 14, 30, W - 28, 80,                # screens 7 / 17
                                     [(l, 0) for l in LABELS[10:]], FONT)),
    80: screen(title, body, *softkeys('Yes', 'No')),                       # screen 6
    69: ([61, 'L102', 11, 85],                                             # screen 8: main menu
         [lambda o: panel(o, 0, 0, W, H, [background, title, body, lambda o: menu(
             o, 14, 30, W - 28, 80, [('Play', 19), ('Options', -14), ('Help', -13),
                                     ('About', -12), ('Quit', -15)], FONT)])]),
}
for L in range(LANGS):
    RECORDS[102 + L] = (['L97'], [lambda o, s=s: string(o, s, 12) for s in LABELS])
    RECORDS[107 + L] = (['L97'], [lambda o, i=i: string(o, TEXTS.get(i, 'Text %d' % i), 12)
                             for i in range(40)])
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
