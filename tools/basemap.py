#!/usr/bin/env python3
"""Makes src/main/assets/basemap.bin (the land Basemap.java draws) from a TopoJSON land file, once.

Source: land-110m.json of the npm package world-atlas (Natural Earth land, public domain):
    npm pack world-atlas@2.0.2 && tar xzf world-atlas-2.0.2.tgz
    python3 tools/basemap.py package/land-110m.json
Format (little-endian): "ZMB1", u32 lands; each land u32 rings; each ring u32 points, then
points x (i16 lng*100, i16 lat*100). Rings close implicitly; inner rings are holes (even-odd).
"""
import json, os, struct, sys

topo = json.load(open(sys.argv[1]))
(sx, sy), (tx, ty) = topo['transform']['scale'], topo['transform']['translate']
arcs = []
for arc in topo['arcs']:
    x = y = 0
    pts = []
    for dx, dy in arc:                      # quantized, delta-encoded
        x, y = x + dx, y + dy
        pts.append((round((x * sx + tx) * 100), round((y * sy + ty) * 100)))
    arcs.append(pts)

def ring(ids):
    out = []
    for i in ids:
        pts = arcs[i] if i >= 0 else arcs[~i][::-1]
        out.extend(pts[1:] if out else pts)
    dedup = [p for k, p in enumerate(out) if k == 0 or p != out[k - 1]]
    dedup = dedup[:-1] if len(dedup) > 1 and dedup[0] == dedup[-1] else dedup
    return unwrap(dedup)

def unwrap(r):
    """A ring that crosses the 180th meridian is made continuous (past 180 on one side), unless it
    circles the pole (Antarctica), so the flat map draws no line across the world."""
    out = [r[0]]
    for x, y in r[1:]:
        px = out[-1][0]
        out.append((x + 36000 * round((px - x) / 36000), y))
    if abs(out[-1][0] - out[0][0]) > 18000:
        return r
    shift = -36000 * round(sum(x for x, _ in out) / len(out) / 36000)
    return [(x + shift, y) for x, y in out]

polys = []
for g in topo['objects']['land']['geometries']:
    polys += g['arcs'] if g['type'] == 'MultiPolygon' else [g['arcs']] if g['type'] == 'Polygon' else []
out = bytearray(b'ZMB1' + struct.pack('<I', len(polys)))
for poly in polys:
    rings = [r for r in (ring(ids) for ids in poly) if len(r) >= 3]
    out += struct.pack('<I', len(rings))
    for r in rings:
        out += struct.pack('<I', len(r)) + b''.join(struct.pack('<hh', *p) for p in r)
dest = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets', 'basemap.bin')
os.makedirs(os.path.dirname(dest), exist_ok=True)
open(dest, 'wb').write(out)
print(dest, len(out), 'bytes,', len(polys), 'lands')
