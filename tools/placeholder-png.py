#!/usr/bin/env python3
"""Writes a placeholder drawable: one solid shape in one colour, as a small PNG.
usage: placeholder-png.py OUT.png SIZE_PX RRGGBB [circle|square|triangle]"""
import struct, sys, zlib

def png(path, size, rgb, shape):
    r, g, b = (int(rgb[i:i + 2], 16) for i in (0, 2, 4))
    rows = []
    for y in range(size):
        row = bytearray([0])
        for x in range(size):
            cx, cy = x - (size - 1) / 2, y - (size - 1) / 2
            if shape == 'circle':
                inside = cx * cx + cy * cy <= (size / 2 - 1) ** 2
            elif shape == 'triangle':
                inside = y >= 1 and abs(cx) <= y / 2
            else:
                inside = 1 <= x < size - 1 and 1 <= y < size - 1
            row += bytes([r, g, b, 255 if inside else 0])
        rows.append(bytes(row))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))

if __name__ == '__main__':
    png(sys.argv[1], int(sys.argv[2]), sys.argv[3], sys.argv[4] if len(sys.argv) > 4 else 'circle')
