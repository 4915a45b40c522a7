#!/usr/bin/env python3
"""Writes the six freestyle trick animations /freestyle_01.fs3 .. /freestyle_06.fs3.

Format (big-endian): the magic 0x13371337, the frame count, then two ints a frame:
  w0 = body sprite (0..7, from RhythmGame.spriteBase) << 24 | body frame << 16
       | ball x offset (signed byte) << 8 | ball y offset (signed byte)
  w1 = ball height (signed byte) << 24 | frame type << 8 | ball flag
Frame types: 1 key frame, 2 body drawn mirrored, 3 loop start. Ball flag 0 draws the ball.
Each file is a plain keep-up: a lead-in frame, then a loop of eight frames in which the ball
rises off the foot and falls back, on body sheet n-1 with its four frames.
"""
import os, struct

HEIGHTS = [0, 14, 26, 34, 38, 34, 26, 14]

def frame(body, body_frame, dx, dy, height, kind, hidden=0):
    w0 = (body << 24) | (body_frame << 16) | ((dx & 0xFF) << 8) | (dy & 0xFF)
    w1 = ((height & 0xFF) << 24) | ((kind & 0xFF) << 8) | hidden
    return struct.pack(">ii", w0 - (1 << 32) if w0 >= 1 << 31 else w0, w1 - (1 << 32) if w1 >= 1 << 31 else w1)

def main():
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
    for n in range(1, 7):
        body = n - 1
        frames = [frame(body, 0, 10, -4, 0, 1)]
        for i, h in enumerate(HEIGHTS):
            frames.append(frame(body, i % 4, 10, -4, h, 3 if i == 0 else (2 if n % 2 == 0 and i >= 4 else 0)))
        with open(os.path.join(root, "freestyle_0%d.fs3" % n), "wb") as f:
            f.write(struct.pack(">ii", 0x13371337, len(frames)) + b"".join(frames))

if __name__ == "__main__":
    main()
