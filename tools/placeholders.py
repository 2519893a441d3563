#!/usr/bin/env python3
"""Draws the placeholder PNG icons (one plain shape each) into src/main/res. Standard library only."""
import math, os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res')
GREY, WHITE, BRAND, GOLD = 0x8A8F99, 0xFFFFFF, 0x2D7FF9, 0xF5B400

def poly(*pts):
    return lambda x, y: inside(pts, x, y)

def inside(pts, x, y):
    n, c = len(pts), False
    for i in range(n):
        (x1, y1), (x2, y2) = pts[i], pts[i - 1]
        if (y1 > y) != (y2 > y) and x < (x2 - x1) * (y - y1) / (y2 - y1) + x1:
            c = not c
    return c

def rrect(x0, y0, x1, y1, r):
    return lambda x, y: x0 <= x <= x1 and y0 <= y <= y1 and \
        math.hypot(max(x0 + r - x, 0, x - x1 + r), max(y0 + r - y, 0, y - y1 + r)) <= r

STAR = [(0.5 + (0.42 if i % 2 == 0 else 0.18) * math.sin(i * math.pi / 5),
         0.54 - (0.42 if i % 2 == 0 else 0.18) * math.cos(i * math.pi / 5)) for i in range(10)]
SHAPE = {
    'circle': lambda x, y: math.hypot(x - .5, y - .5) <= .42,
    'ring': lambda x, y: .30 <= math.hypot(x - .5, y - .5) <= .42,
    'square': rrect(.14, .14, .86, .86, 0),
    'rsquare': rrect(.1, .1, .9, .9, .2),
    'frame': lambda x, y: rrect(.12, .12, .88, .88, .1)(x, y) and not rrect(.24, .24, .76, .76, 0)(x, y),
    'bar': rrect(.08, .34, .92, .66, .12),
    'vbar': rrect(.34, .08, .66, .92, .16),
    'plus': lambda x, y: rrect(.42, .12, .58, .88, 0)(x, y) or rrect(.12, .42, .88, .58, 0)(x, y),
    'cross': lambda x, y: abs((x - .5) - (y - .5)) < .1 and abs(x - .5) < .34 or abs((x - .5) + (y - .5)) < .1 and abs(x - .5) < .34,
    'minus': rrect(.12, .42, .88, .58, .04),
    'pause': lambda x, y: rrect(.2, .14, .42, .86, .04)(x, y) or rrect(.58, .14, .8, .86, .04)(x, y),
    'up': poly((.5, .1), (.92, .86), (.08, .86)), 'down': poly((.08, .14), (.92, .14), (.5, .9)),
    'right': poly((.18, .1), (.9, .5), (.18, .9)), 'left': poly((.82, .1), (.1, .5), (.82, .9)),
    'diamond': poly((.5, .06), (.94, .5), (.5, .94), (.06, .5)), 'star': poly(*STAR),
    'full': lambda x, y: True,
}
ICONS = {  # name: (shape, colour, width px, height px)
    'ic_add': 'plus', 'ic_back': 'left', 'ic_bell': 'circle', 'ic_bell_off': 'ring', 'ic_check': 'diamond',
    'ic_close': 'cross', 'ic_comment': 'rsquare', 'ic_edit': 'vbar', 'ic_eye': 'circle', 'ic_eye_off': 'ring',
    'ic_family': ('circle', BRAND), 'ic_family_border': 'ring', 'ic_frame': 'frame', 'ic_go': 'right',
    'ic_idcard': 'bar', 'ic_info': 'circle', 'ic_kind_group': 'square', 'ic_kind_photo': 'rsquare',
    'ic_kind_video': 'right', 'ic_lock': 'square', 'ic_magic': 'star', 'ic_map': 'diamond', 'ic_mic': 'vbar',
    'ic_more': 'minus', 'ic_norec': 'cross', 'ic_origin': 'ring', 'ic_pause': 'pause', 'ic_pause_lg': ('pause', WHITE, 96, 96),
    'ic_people_box': 'frame', 'ic_people_name': 'bar', 'ic_pin': 'down', 'ic_pin_sm': ('down', BRAND, 32, 32),
    'ic_play': ('right', WHITE), 'ic_reel': 'rsquare', 'ic_reel_rotate': 'ring', 'ic_remove': 'minus',
    'ic_robot': ('rsquare', BRAND), 'ic_rotate_left': 'left', 'ic_rotate_right': 'right', 'ic_share': 'up',
    'ic_star': ('star', GOLD), 'ic_star_border': 'ring', 'ic_tab_albums': ('square', WHITE),
    'ic_tab_home': ('up', WHITE), 'ic_tab_hub': ('diamond', WHITE), 'ic_tab_me': ('circle', WHITE),
    'ic_tab_photos': ('rsquare', WHITE), 'ic_tab_search': ('ring', WHITE), 'ic_trash': 'square', 'ic_upload': 'up',
    'ic_voice_pause': ('pause', BRAND), 'ic_voice_play': ('right', BRAND), 'ic_voice_wave': 'bar',
    'ic_voice_wave_play': ('bar', BRAND), 'ic_wechat': ('circle', WHITE),
    'logo_mark': ('rsquare', BRAND, 192, 192), 'logo_wide': ('rsquare', BRAND, 384, 128),
    'photo_broken': ('up', 0xB0B4BC, 96, 96), 'photo_broken_dark': ('up', 0x5C6068, 96, 96),
    'photo_holder': ('full', 0xE6E8EC, 32, 32), 'user_photo': ('circle', 0xC4C8CF, 96, 96),
}
MIPMAP = {'ic_launcher': ('rsquare', BRAND, 48, 48), 'ic_launcher_round': ('circle', BRAND, 48, 48),
          'ic_launcher_foreground': ('circle', WHITE, 108, 108)}

def png(path, shape, rgb, w, h):
    f, rows = SHAPE[shape], b''
    for j in range(h):
        rows += b'\0'
        for i in range(w):  # 3x3 supersampling for soft edges
            a = sum(f((i + (u + .5) / 3) / w, (j + (v + .5) / 3) / h) for u in range(3) for v in range(3))
            rows += struct.pack('>BBBB', rgb >> 16, rgb >> 8 & 255, rgb & 255, round(a * 255 / 9))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    with open(path, 'wb') as o:
        o.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

for folder, table in (('drawable-xhdpi', ICONS), ('mipmap-mdpi', MIPMAP)):
    os.makedirs(os.path.join(RES, folder), exist_ok=True)
    for name, spec in table.items():
        spec = (spec,) if isinstance(spec, str) else spec
        shape, rgb, w, h = spec + (GREY, 48, 48)[len(spec) - 1:]
        png(os.path.join(RES, folder, name + '.png'), shape, rgb, w, h)
