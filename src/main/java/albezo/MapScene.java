/*
 * Runs a two-fighter stage that is 352 pixels wide, seen through a 176×220 screen that scrolls
 * sideways. setupLayout fixes the ground and clip rows, and placeActors or reset then centres the
 * camera and puts the fighters at x 50 and 126. render draws a banded background and blacks out
 * the area past the map edges. It then paints both fighters and their effects in an order chosen
 * for that frame, and blacks out the top and bottom strips. scrollBy moves the camera and shifts
 * the opponent's screen x and effects against it. computeMoveLimit works out how far a fighter may
 * step; against a heavy opponent it may push that opponent through moveBy.
 */
package albezo;

import javax.microedition.lcdui.Graphics;

public final class MapScene implements Scene {

    /** 摄像机水平滚动偏移 */
    public int scrollX;
    /** 摄像机垂直滚动偏移 */
    public int scrollY;
    /** 地图总宽度（像素） */
    public int mapWidth = 352;  // 2 * 176, 可滚动的地图宽度
    /** 地图可见区域下界（超出部分绘制黑区） */
    private int low = 156;
    // ---- 引用 ----
    public GameScreen screen;
    /** 1P 角色引用 */
    public FightCanvas hero;  // 1P
    /** 2P 角色引用 */
    public FightCanvas ally;  // 2P
    /** 边距常量 */
    public int margin = 20;
    /** 地面基准 Y 坐标 */
    public int groundY;
    /** 角色初始水平站位（距屏幕边缘） */
    public int topLine;
    /** 以地面为基准的若干辅助 Y 坐标 */
    public int row1;
    public int row2;
    public int row3;
    /** 地图底部/顶部裁剪线（完全黑色绘制范围） */
    public int floorY;
    public int ceilingY;
    /**
     * Set only inside render and cleared at the end of each render, so it never carries over into
     * the next frame.
     */
    private boolean heroFirst;  // 绘制优先级标志

    /**
     * 初始化地图布局常量
     */
    public final void setupLayout(int mapIndex) {
        // 所有地图使用统一常量
        groundY = 240 - 36;      // 204 - 地面 y
        topLine = 50;
        int baseY = groundY - 20; // 184
        row1 = baseY;
        row2 = baseY - 20;       // 164
        row3 = baseY - 40;       // 144
        floorY = groundY + 6;    // 210
        ceilingY = floorY - 200; // 10
    }

    // ---- 清屏 ----
    public static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
    }

    /**
     * Five fills all start at ceilingY, with heights 200, 157, 114, 71 and 28, each drawn over the
     * last. The result is a red gradient that darkens toward the top.
     */
    private void drawSky(Graphics g) {
        g.setColor(0xEE0000);
        g.fillRect(0, ceilingY, 176, floorY - ceilingY);
        g.setColor(0xDD0000);
        g.fillRect(0, ceilingY, 176, floorY - ceilingY - 43);
        g.setColor(0xCC0000);
        g.fillRect(0, ceilingY, 176, floorY - ceilingY - 86);
        g.setColor(0xBB0000);
        g.fillRect(0, ceilingY, 176, floorY - ceilingY - 129);
        g.setColor(0x990000);
        g.fillRect(0, ceilingY, 176, floorY - ceilingY - 172);
    }

    // ========== 渲染 ==========
    public final void render(Graphics g) {
        // 背景
        drawSky(g);
        GameCanvas.drawBlinkBar(g, 0, ceilingY, 176, floorY - ceilingY);
        // Example: scrollY 70 puts the window bottom at 290, past low 156, so the fill runs from y
        // 86 with height 134, down to the bottom of the screen.
        if (scrollY > 0 && scrollY + 220 > low) {
            g.fillRect(0, low - scrollY, 176, 220 + scrollY - low);
        } else if (scrollY < 0) {
            g.fillRect(0, 0, 176, -scrollY);
        }
        // 左/右越界黑区
        if (scrollX > 0 && scrollX + 176 > mapWidth) {
            g.fillRect(mapWidth - scrollX, 0, scrollX + 176 - mapWidth, 220);
        } else if (scrollX < 0) {
            g.fillRect(0, 0, -scrollX, 220);
        }
        // 交错绘制角色（空中或施法时 ally 在前）
        if (ally != null && hero != null) {
            if (ally.isPlaying() && hero.isAirborne()
                    || ally.isSpinPose()) {
                heroFirst = true;
            }
        }
        if (heroFirst) {
            if (hero != null && hero.active)
                hero.paintWorld(g);
            if (ally != null && ally.active)
                ally.paintWorld(g);
        } else {
            if (ally != null && ally.active)
                ally.paintWorld(g);
            if (hero != null && hero.active)
                hero.paintWorld(g);
        }
        // 攻击特效
        if (heroFirst) {
            ally.paintEffects(g);
            ally.paintSparks(g);
            hero.paintEffects(g);
            hero.paintSparks(g);
        } else {
            hero.paintEffects(g);
            hero.paintSparks(g);
            ally.paintEffects(g);
            ally.paintSparks(g);
        }
        heroFirst = false;
        // 顶部/底部覆盖
        g.setColor(0);
        g.fillRect(0, floorY, 176, 220 - floorY);
        g.fillRect(0, 0, 176, ceilingY);
    }

    // ========== 滚动 ==========
    public final int scrollBy(int dScroll, int dy, FightCanvas actor) {
        // 已到地图边缘则不滚动
        if (scrollX <= 0 && dScroll <= 0 || scrollX + 176 >= mapWidth && dScroll >= 0) {
            return 0;
        }
        int dScrolled = 0;
        // Clamps to the map. Example: scrollX 5 with dScroll −8 gives dScrolled 5 and scrollX 0.
        // scrollX 170 with dScroll 10 gives dScrolled 6 and scrollX 176.
        if (scrollX + dScroll <= 0) {
            dScrolled = scrollX;
            scrollX = 0;
        } else if (scrollX + dScroll + 176 >= mapWidth) {
            dScrolled = mapWidth - 176 - scrollX;
            scrollX = mapWidth - 176;
        } else {
            scrollX += dScroll;
            // Takes the absolute value; the clamp branches above already give a non-negative
            // amount.
            dScrolled = dScroll < 0 ? -dScroll : dScroll;
        }
        // 调整对手的屏幕位置
        int extLeft = getOther(actor).offsetX - 15;
        int extRight = getOther(actor).offsetX + 15;
        if (dScroll < 0 && extRight + dScrolled >= 176) {
            getOther(actor).offsetX = 176 - (extRight - extLeft) / 2;
        } else if (dScroll > 0 && extLeft - dScrolled <= 0) {
            getOther(actor).offsetX = (extRight - extLeft) / 2;
        } else {
            getOther(actor).offsetX += dScroll < 0 ? dScrolled : -dScrolled;
        }
        // 移动对手的特效
        for (int i = 0; i < getOther(actor).effects.size(); i++) {
            Part fxFrame = (Part) getOther(actor).effects.elementAt(i);
            fxFrame.x += dScroll < 0 ? dScrolled : -dScrolled;
        }
        return dScrolled;
    }

    // ========== 找对手 ==========
    public final FightCanvas getOther(FightCanvas actor) {
        if (hero == actor) {
            return ally;
        }
        return hero;
    }

    // ========== 创建角色 ==========
    public final FightCanvas createFighter(int kind) {
        FightCanvas actor = null;
        if (hero != null && hero.kind == kind) {
            actor = FightCanvas.createScene(kind, true);
        } else {
            actor = FightCanvas.createSceneDefault(kind);
        }
        actor.distance = 0;
        actor.stage = this;
        return actor;
    }

    // ========== 角色布局 ==========
    public final void placeActors() {
        // (352 − 176) / 2 = 88 centres the camera. Hero faces with side 3 at x 50 and ally with
        // side 2 at x 126; distance is 0 here.
        scrollX = (mapWidth - 176) / 2;
        scrollY = 0;  // y 不滚动
        hero.side = 3;
        hero.offsetX = topLine;          // 左侧 50
        hero.distance = 0;
        ally.side = 2;
        ally.offsetX = 176 - topLine;    // 右侧 126
        ally.distance = 0;
    }

    // ========== 角色落地布局 ==========
    public final void reset() {
        scrollX = (mapWidth - 176) / 2;
        scrollY = 0;
        hero.side = 3;
        hero.offsetX = topLine;
        hero.distance = groundY;
        ally.side = 2;
        ally.offsetX = 176 - topLine;
        ally.distance = groundY;
        hero.fighting = true;
        ally.fighting = true;
        hero.clearKeys();
        ally.clearKeys();
    }

    /**
     * 计算角色本次可水平移动的距离（考虑与对手的碰撞及推动对手）
     */
    public final int computeMoveLimit(FightCanvas actor) {
        FightCanvas other = getOther(actor);
        // Gap between facing edges. Example: actor right edge 80 and other left edge 90 give dist
        // 10.
        int dist = actor.offsetX < other.offsetX
                ? other.getLeft() - actor.getRight() : actor.getLeft()
                - other.getRight();
        resolve:
        {
            // The else branch runs only when both fighters are each guard-only or crouch-only. It
            // returns 0 if they overlap, and otherwise caps the step at dist.
            if (!actor.isGuardOnly() && !actor.isCrouchOnly() || !other.isGuardOnly()
                    && !other.isCrouchOnly()) {
                // Example: actorSpeed 6, dist 2 and otherSpeed 3 give 6 > 5, so 5 is returned.
                // When the fighters overlap, the smaller speed is returned. Otherwise control
                // breaks to the defaults.
                if ((actor.isGuardOnly() || actor.isCrouchOnly())
                        && (other.isDodge() || other.currentFrame == other.standA
                        || other.currentFrame == other.standB)) {
                    // 对手处于闪避或站立帧：按双方速度取值
                    int actorSpeed = actor.isGuardOnly() ? actor.walkSpeed : actor.jumpSpeed;
                    int otherSpeed = other.isDodge() ? other.walkSpeed : other.jumpSpeed;
                    if (actor.overlaps(other)) {
                        if (actorSpeed > otherSpeed) {
                            return otherSpeed;
                        }
                        return actorSpeed;
                    }
                    if (actorSpeed > dist + otherSpeed) {
                        return dist + otherSpeed;
                    }
                    break resolve;
                }
                // Against a non-heavy opponent, overlap returns 0. A guard or crouch step that
                // would cross the gap is cut to dist.
                if (!other.isHeavy()) {
                    if (!actor.overlaps(other)) {
                        if (actor.isGuardOnly() && dist < actor.walkSpeed
                                || actor.isCrouchOnly() && dist < actor.jumpSpeed) {
                            return dist;
                        }
                    } else {
                        return 0;
                    }
                } else if (other.isHeavy()) {
                    // Heavy opponent, not overlapping or not guarding or crouching: a guard or
                    // crouch step longer than dist pushes the opponent by the remainder. The
                    // result is dist plus whatever moveBy reports.
                    if (!(actor.isCrouchOnly() || actor.isGuardOnly())
                            || !actor.overlaps(other)) {
                        if ((actor.isCrouchOnly() || actor.isGuardOnly())
                                && dist < (actor.isCrouchOnly() ? actor.jumpSpeed
                                : actor.walkSpeed)) {
                            // Only sides 2 and 3 are handled; any other side falls through to the
                            // default speeds.
                            switch (actor.side) {
                                case 2: {
                                    // Side 2 pushes the opponent left. Its world left edge is
                                    // offsetX − 15 + scrollX, and the push stops at world x 0.
                                    if (other.offsetX - 15 + scrollX <= 0) {
                                        return dist;
                                    }
                                    if (other.offsetX - 15 + scrollX
                                            < (actor.isCrouchOnly() ? actor.jumpSpeed
                                            : actor.walkSpeed) - dist) {
                                        return dist + other.moveBy(-(other.offsetX - 15 + scrollX), 0);
                                    }
                                    return dist + other.moveBy(dist - (actor.isCrouchOnly() ? actor.jumpSpeed
                                            : actor.walkSpeed), 0);
                                }
                                case 3: {
                                    // Example: speed 6, dist 2 and opponent world right edge 340
                                    // leave room 12, which is not less than 4, so moveBy(4) is
                                    // called and 2 plus its result is returned.
                                    if (scrollX + (other.offsetX + 15) >= mapWidth) {
                                        return dist;
                                    }
                                    if (mapWidth - scrollX - (other.offsetX + 15)
                                            < (actor.isCrouchOnly() ? actor.jumpSpeed
                                            : actor.walkSpeed) - dist) {
                                        return dist + other.moveBy(mapWidth - (other.offsetX + 15) - scrollX, 0);
                                    }
                                    return dist + other.moveBy((actor.isCrouchOnly() ? actor.jumpSpeed
                                            : actor.walkSpeed) - dist, 0);
                                }
                            }
                        }
                    } else {
                        // Overlapping while guarding or crouching puts the whole step into the
                        // push, and only moveBy's result is returned.
                        switch (actor.side) {
                            case 2: {
                                if (other.offsetX - 15 + scrollX <= 0) {
                                    return 0;
                                }
                                if (other.offsetX - 15 + scrollX < (actor.isGuardOnly() ? actor.walkSpeed
                                        : actor.jumpSpeed)) {
                                    return other.moveBy(-(other.offsetX - 15 + scrollX), 0);
                                }
                                return other.moveBy(-(actor.isGuardOnly() ? actor.walkSpeed
                                        : actor.jumpSpeed), 0);
                            }
                            case 3: {
                                if (scrollX + (other.offsetX + 15) >= mapWidth) {
                                    return 0;
                                }
                                // Example: scrollX 176, offsetX 160 and speed 3 give right edge
                                // 351 + 3 ≥ 352, so moveBy(352 − 175 − 176 = 1) is called.
                                if (scrollX + (other.offsetX + 15)
                                        + (actor.isGuardOnly() ? actor.walkSpeed : actor.jumpSpeed)
                                        >= mapWidth) {
                                    return other.moveBy(mapWidth - (other.offsetX + 15) - scrollX, 0);
                                }
                                return other.moveBy(actor.isGuardOnly() ? actor.walkSpeed
                                        : actor.jumpSpeed, 0);
                            }
                        }
                    }
                }
            } else {
                if (actor.overlaps(other)) {
                    return 0;
                }
                if (dist < (actor.isCrouchOnly() ? actor.jumpSpeed : actor.walkSpeed)) {
                    return dist;
                }
            }
        }
        // Fallback order matters because the first true state wins: guarded uses walkSpeed,
        // crouched uses jumpSpeed, blocked uses dashSpeed, and anything else uses walkSpeed.
        if (actor.isGuarded()) {
            return actor.walkSpeed;
        }
        if (actor.isCrouched()) {
            return actor.jumpSpeed;
        }
        if (actor.isBlocked()) {
            return actor.dashSpeed;
        }
        return actor.walkSpeed;
    }
}
