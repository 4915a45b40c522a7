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
BLOCK, WALL = 16, 16 | (1 << 5)

def arena(grid, left, right, top, bottom):
    """A ring of wall cells around the open cells left..right x top..bottom (cells)."""
    for c in range(left - 1, right + 2):
        grid[top - 1][c] = grid[bottom + 1][c] = WALL
    for r in range(top - 1, bottom + 2):
        grid[r][left - 1] = grid[r][right + 1] = WALL

def base_map():
    grid = [[0] * COLS for _ in range(ROWS)]
    for c in range(28, 36):                # the wall face above the wall-volley court
        for r in range(35, 38):
            grid[r][c] = WALL
    arena(grid, 26, 38, 68, 82)  # lob at targets
    arena(grid, 26, 38, 88, 101)  # lob at the pendulum
    return grid

# stage, level -> spots (x, y, kind, mode, id, key)
MAPS = {
    (0, 0): [(224, 464, 8, 0, 0, 5), (224, 464, 8, 1, 1, 4), (1012, 160, 7, 0, 2, 0),
             (1024, 1216, 4, 0, 3, 0), (1040, 1824, 5, 1, 4, 0), (1040, 2448, 3, 1, 5, 0), (1040, 2448, 6, 2, 6, 0),
             (1024, 1216, 4, 2, 7, 6)],  # bubble training: key 6, which no challenge uses
    (1, 0): [(864, 368, 8, 0, 10, 8), (320, 848, 8, 0, 11, 10), (320, 160, 7, 0, 12, 0),
             (1024, 1216, 4, 3, 13, 0), (1040, 1824, 5, 0, 14, 0), (1040, 2448, 3, 1, 15, 0), (1040, 2448, 6, 2, 16, 0)],
    (2, 0): [(1232, 336, 8, 2, 20, 12), (1024, 1216, 4, 4, 21, 0), (1040, 1824, 5, 0, 22, 0),
             (1040, 3088, 3, 4, 23, 0), (1040, 2448, 6, 2, 24, 0)],
}

def main():
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
    for (stage, level), spots in MAPS.items():
        name = os.path.join(root, "%d_%d" % (stage, level))
        with open(name + ".map", "w") as f:
            f.write("size %d %d\nbounds 0 %d 0 %d\nstart 560 752\n" % (COLS, ROWS, COLS, ROWS))
            for spot in spots:
                f.write("spot %d %d %d %d %d %d\n" % spot)
        with open(name + ".dat", "wb") as f:
            for row in base_map():
                f.write(struct.pack(">%di" % COLS, *row))

if __name__ == "__main__":
    main()
