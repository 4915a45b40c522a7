#!/usr/bin/env python3
"""Writes the level maps: for each (stage, level), /<stage>_<level>.map (text: size, camera
bounds, player start, challenge spots, spectators) and /<stage>_<level>.dat (the cell grid,
rows x columns big-endian ints; bit 16 blocks, bits 5-7 pick the tile sheet, bits 0-3 the frame).

Every map is 64 x 128 cells of 32 px. The spots sit where each game's fixed positions need them:
the slalom under its target, the kick base under its layout, the lob games in walled arenas.
A spot line is "spot x y kind mode id key": the game kind played there, the mode it starts in,
its medal id, and the layout key it serves (0: any).
"""
import os, struct

COLS, ROWS = 64, 128
BLOCK, WALL_CELL = 16, 16 | (1 << 5)

def arena(grid, left, right, top, bottom):
    """A ring of wall cells around the open cells left..right x top..bottom (cells)."""
    for c in range(left - 1, right + 2):
        grid[top - 1][c] = grid[bottom + 1][c] = WALL_CELL
    for r in range(top - 1, bottom + 2):
        grid[r][left - 1] = grid[r][right + 1] = WALL_CELL

def base_map():
    grid = [[0] * COLS for _ in range(ROWS)]
    for c in range(28, 36):                # the wall face above the wall-volley court
        for r in range(35, 38):
            grid[r][c] = WALL_CELL
    arena(grid, 26, 38, 68, 82)  # lob at targets
    arena(grid, 26, 38, 88, 101)  # lob at the pendulum
    return grid

# stage, level -> spots (x, y, kind, mode, id, key). Level 0 of each stage is also the map of
# that challenge tier; its challenge-only spots have the id -1 and are not career spots.
LAUNCH0, LAUNCH5, LAUNCH8, LAUNCH10, LAUNCH12 = (224, 464), (224, 464), (864, 368), (320, 848), (1232, 336)
WALL, BEATS, LOB, PENDULUM = (1024, 1216), (1040, 1824), (1040, 2448), (1040, 3088)
MAPS = {
    (0, 0): [LAUNCH5 + (8, 0, 0, 5), (1012, 160, 7, 0, 1, 0), LAUNCH0 + (8, 1, -1, 4),
             WALL + (4, 0, -1, 0), BEATS + (5, 1, -1, 0), LOB + (3, 1, -1, 0), LOB + (6, 2, -1, 0),
             WALL + (4, 2, -1, 6)],  # bubble training: key 6, which no challenge of the menu uses
    (0, 1): [WALL + (4, 2, 2, 0), LOB + (3, 1, 3, 0)],
    (0, 2): [BEATS + (5, 1, 4, 0), LAUNCH0 + (8, 1, 5, 4)],
    (0, 3): [WALL + (4, 0, 6, 0), LOB + (3, 1, 7, 0)],
    (0, 4): [BEATS + (5, 1, 8, 0), (1012, 160, 7, 0, 9, 0)],
    (1, 0): [LAUNCH8 + (8, 0, 10, 8), (320, 160, 7, 0, 11, 0), LAUNCH10 + (8, 0, -1, 10),
             WALL + (4, 3, -1, 0), BEATS + (5, 0, -1, 0), LOB + (3, 1, -1, 0), LOB + (6, 2, -1, 0)],
    (1, 1): [WALL + (4, 3, 12, 0), LOB + (3, 1, 13, 0)],
    (1, 2): [LAUNCH10 + (8, 0, 14, 10), BEATS + (5, 0, 15, 0)],
    (1, 3): [WALL + (4, 0, 16, 0), PENDULUM + (3, 4, 17, 0)],
    (2, 0): [LAUNCH12 + (8, 2, 18, 12), WALL + (4, 4, 19, 0), BEATS + (5, 0, -1, 0),
             PENDULUM + (3, 4, -1, 0), LOB + (6, 2, -1, 0)],
    (2, 1): [PENDULUM + (3, 4, 20, 0), BEATS + (5, 0, 21, 0)],
}
# spectators: x, y, kind (0 and 3 body and head, 4 one body, 5 to 7 single frames)
SLOTS = [(640, 1024, 0), (704, 1024, 3), (576, 1088, 4), (768, 1088, 5)]

def main():
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
    for (stage, level), spots in MAPS.items():
        name = os.path.join(root, "%d_%d" % (stage, level))
        with open(name + ".map", "w") as f:
            f.write("size %d %d\nbounds 0 %d 0 %d\nstart 560 752\n" % (COLS, ROWS, COLS, ROWS))
            for spot in spots:
                f.write("spot %d %d %d %d %d %d\n" % spot)
            for slot in SLOTS:
                f.write("slot %d %d %d\n" % slot)
        with open(name + ".dat", "wb") as f:
            for row in base_map():
                f.write(struct.pack(">%di" % COLS, *row))

if __name__ == "__main__":
    main()
