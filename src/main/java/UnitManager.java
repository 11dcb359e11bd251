/**
 * Path finder for the units of GameCanvas. updateGame serves one unit per tick through findPath,
 * which runs an A* search over tileCodes in 8 directions and stores the path as a list of
 * directions (0 W, 1 NW, 2 N, 3 NE, 4 E, 5 SE, 6 S, 7 SW, the order of GameCanvas.getFacing).
 * GameCanvas.moveUnit follows it one tile at a time with nextStep and advance.
 */
public class UnitManager {
    /** The search in progress: {unit, goal x, goal y, mode, -1 once it failed}, or null. */
    static Object activeSearch;

    static final int[] DX = { -1, -1, 0, 1, 1, 1, 0, -1 };
    static final int[] DY = { 0, -1, -1, -1, 0, 1, 1, 1 };

    /** Per unit: the stored directions, the index of the next one and the tile it leaves from. */
    static byte[][] paths = new byte[100][];
    static int[] steps = new int[100];
    static int[] tileX = new int[100];
    static int[] tileY = new int[100];

    /** Nodes expanded per call before the search goes on at the next tick. */
    static final int BUDGET = 600;

    private int width;
    private int height;
    private int[] cost;
    private byte[] from;
    private int[] seen;
    private int generation;
    private int[] heap;
    private int[] heapKey;
    private int heapSize;
    private int startX, startY, endX, endY, minX, minY, maxX, maxY;

    UnitManager() {
        paths = new byte[GameCanvas.units.length][];
        steps = new int[GameCanvas.units.length];
        tileX = new int[GameCanvas.units.length];
        tileY = new int[GameCanvas.units.length];
        activeSearch = null;
    }

    /**
     * Searches a path for unit from its tile to (goalX, goalY). Mode 0 ignores other units, mode 2
     * treats them as walls and stays near the two ends. Returns the number of tiles on the stored
     * path (> 0), 0 while the search goes on, -1 when there is none.
     */
    int findPath(int unit, int goalX, int goalY, int mode) {
        int[] key = activeSearch instanceof int[] ? (int[]) activeSearch : null;
        if (key == null || key[0] != unit || key[1] != goalX || key[2] != goalY || key[3] != mode) {
            key = new int[] { unit, goalX, goalY, mode, 0 };
            activeSearch = key;
            start(unit, goalX, goalY, mode);
        }
        if (key[4] < 0) {
            return -1;
        }
        for (int n = 0; n < BUDGET; n++) {
            if (heapSize == 0) {
                key[4] = -1;
                return -1;
            }
            int node = pop();
            int x = node % width;
            int y = node / width;
            if (x == endX && y == endY || !open(endX, endY, unit, mode) && Math.abs(x - endX) <= 1 && Math.abs(y - endY) <= 1) {
                return store(unit, node);
            }
            for (int d = 0; d < 8; d++) {
                int nx = x + DX[d];
                int ny = y + DY[d];
                if (nx < minX || ny < minY || nx > maxX || ny > maxY || !open(nx, ny, unit, mode)) {
                    continue;
                }
                // no cutting past the corner of a wall
                if (DX[d] != 0 && DY[d] != 0 && (!open(nx, y, unit, mode) || !open(x, ny, unit, mode))) {
                    continue;
                }
                int newCost = cost[node] + (DX[d] != 0 && DY[d] != 0 ? 14 : 10);
                int next = ny * width + nx;
                if (seen[next] != generation || newCost < cost[next]) {
                    seen[next] = generation;
                    cost[next] = newCost;
                    from[next] = (byte) d;
                    push(next, newCost + estimate(nx, ny));
                }
            }
        }
        return 0;
    }

    private void start(int unit, int goalX, int goalY, int mode) {
        width = GameCanvas.mapWidth;
        height = GameCanvas.mapHeight;
        if (cost == null || cost.length != width * height) {
            cost = new int[width * height];
            from = new byte[width * height];
            seen = new int[width * height];
            heap = new int[width * height * 8];
            heapKey = new int[width * height * 8];
        }
        generation++;
        heapSize = 0;
        startX = GameCanvas.units[unit][1];
        startY = GameCanvas.units[unit][2];
        endX = goalX;
        endY = goalY;
        // units keep two tiles off the map edge, as the camera and the cursor do
        minX = 2;
        minY = 2;
        maxX = width - 3;
        maxY = height - 3;
        if (mode == 2) {
            minX = Math.max(minX, Math.min(startX, endX) - 6);
            minY = Math.max(minY, Math.min(startY, endY) - 6);
            maxX = Math.min(maxX, Math.max(startX, endX) + 6);
            maxY = Math.min(maxY, Math.max(startY, endY) + 6);
        }
        int node = startY * width + startX;
        seen[node] = generation;
        cost[node] = 0;
        from[node] = -1;
        push(node, estimate(startX, startY));
    }

    /** Whether unit may stand on tile (x, y): free ground, or in mode 0 also another unit. */
    private boolean open(int x, int y, int unit, int mode) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return false;
        }
        int code = GameCanvas.tileCodes[x][y];
        if (code == 0 || code == unit + 13000) {
            return true;
        }
        return code >= 13000 && mode != 2;
    }

    private int estimate(int x, int y) {
        int dx = Math.abs(x - endX);
        int dy = Math.abs(y - endY);
        return dx > dy ? 10 * dx + 4 * dy : 10 * dy + 4 * dx;
    }

    private int store(int unit, int node) {
        int length = 0;
        for (int n = node; from[n] >= 0; n -= DY[from[n]] * width + DX[from[n]]) {
            length++;
        }
        byte[] path = new byte[length];
        for (int n = node, i = length - 1; i >= 0; n -= DY[from[n]] * width + DX[from[n]], i--) {
            path[i] = from[n];
        }
        paths[unit] = path;
        steps[unit] = 0;
        tileX[unit] = startX;
        tileY[unit] = startY;
        return length + 1;
    }

    private void push(int node, int key) {
        int i = heapSize++;
        while (i > 0 && heapKey[(i - 1) >> 1] > key) {
            heap[i] = heap[(i - 1) >> 1];
            heapKey[i] = heapKey[(i - 1) >> 1];
            i = (i - 1) >> 1;
        }
        heap[i] = node;
        heapKey[i] = key;
    }

    private int pop() {
        int top = heap[0];
        int node = heap[--heapSize];
        int key = heapKey[heapSize];
        int i = 0;
        for (;;) {
            int child = 2 * i + 1;
            if (child >= heapSize) {
                break;
            }
            if (child + 1 < heapSize && heapKey[child + 1] < heapKey[child]) {
                child++;
            }
            if (heapKey[child] >= key) {
                break;
            }
            heap[i] = heap[child];
            heapKey[i] = heapKey[child];
            i = child;
        }
        heap[i] = node;
        heapKey[i] = key;
        return top;
    }

    /**
     * The direction of unit's next step, or -1 when its path is used up, it has none, or the unit
     * no longer stands where the path goes on.
     */
    static int nextStep(int unit) {
        byte[] path = paths[unit];
        if (path == null || steps[unit] >= path.length || GameCanvas.units[unit][1] != tileX[unit] || GameCanvas.units[unit][2] != tileY[unit]) {
            return -1;
        }
        return path[steps[unit]];
    }

    /** Called once unit has taken the step nextStep gave. */
    static void advance(int unit) {
        tileX[unit] += DX[paths[unit][steps[unit]]];
        tileY[unit] += DY[paths[unit][steps[unit]]];
        steps[unit]++;
    }

    /** Forgets unit's path, and the search in progress when it is unit's. */
    static void detach(int unit) {
        paths[unit] = null;
        steps[unit] = 0;
        if (activeSearch instanceof int[] && ((int[]) activeSearch)[0] == unit) {
            activeSearch = null;
        }
    }

    /** Lets unit stand at (x, y) with an empty path, so it stops there. */
    static void attach(int unit, int x, int y) {
        detach(unit);
        paths[unit] = new byte[0];
        tileX[unit] = x;
        tileY[unit] = y;
    }
}
