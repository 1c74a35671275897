# Run from the project root: python3 tools/mapgen.py. Writes src/main/resources/map.bin: 21 level
# blocks of levelSizes[i] bytes (GameScreen state 10), two bytes a record:
# ((type << 4 | column) ^ 0x80, row & 255), sorted by row, y = row * 8 downward.
# A ladder of platforms (type 0) 5 rows (40 units) apart, below a plain bounce of 49 units, with
# rings (3) on the way up, enemies (7) 4 rows above a platform (met only while rising), item boxes
# (5), springs (6), one checkpoint (14 right before its platform) and the start platform last.
# Acts 1 and 2 end in the goal (8) above the top platform; act 3 puts the goal at row 36 and a
# boss arena (four platforms covering every x) at row 13, where the run-in of 212 units ends.
SIZES = [288, 324, 366, 326, 342, 382, 334, 398, 398, 404, 364, 458, 492, 464, 452, 444, 460, 480, 420, 588, 674]
ZIG = [6, 3, 0, 3, 6, 9, 12, 9]
out = bytearray()
for level, size in enumerate(SIZES):
    n, boss = size // 2, level % 3 == 2
    recs = []

    def add(t, c, r, p=1):
        recs.append((r, p, t, c))
    top = 41 if boss else 6
    fixed = 11 if boss else 1
    k = (n - fixed) * 10 // 50
    extras = lambda i: (i % 4 == 1 and i % 9 not in (1, 2, 3) and i < k - 2) + (i % 6 == 3) + (i % 9 == 4 and i < k - 1) + (i == k // 2)
    while fixed + sum(3 + extras(i) for i in range(k)) > n:
        k -= 1
    pad = n - fixed - sum(3 + extras(i) for i in range(k))
    if boss:
        for c in (0, 4, 8, 12):
            add(0, c, 13)
        for c in (2, 6, 10):
            add(3, c, 9)
            add(3, c, 11)
        add(8, 6, 36)
    for i in range(k):
        r, c, up = top + 5 * i, ZIG[(k - 1 - i) % 8], ZIG[(k - i) % 8] if i else ZIG[(k - 1) % 8]
        if i == 0 and not boss:
            add(8, c, r - 3)
        add(3, up + 1, r - 4)
        add(3, c + 1, r - 2)
        if i % 4 == 1 and i % 9 not in (1, 2, 3) and i < k - 2:
            add(7, max(0, c - 3), r - 4)
        if i % 6 == 3:
            add(5, c + 1, r - 3)
        elif pad:
            add(3, (c + up) // 2 + 1, r - 3)
            pad -= 1
        if i % 9 == 4 and i < k - 1:
            add(6, c + 1, r - 1)
        if i == k // 2:
            add(14, c, r - 1, 2)
        add(0, c, r, 3)
    for i in range(k):
        if pad:
            add(3, ZIG[(k - 1 - i) % 8] + 2, top + 5 * i - 1, 0)
            pad -= 1
    assert pad == 0 and len(recs) == n, (level, pad, len(recs))
    recs.sort()
    for r, p, t, c in recs:
        out += bytes([((t << 4) | c) ^ 0x80, r & 255])
open('src/main/resources/map.bin', 'wb').write(out)
