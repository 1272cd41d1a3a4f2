/*
 * Holds one player record: two ids, level, count, flags, value and index arrays, a name and
 * labels. Two records are equal when both ids and the name match. All instances share a counter
 * that starts at 1 and a single Random.
 */
package albezo.data;

import java.util.Random;

/**
 * 玩家游戏记录数据容器。
 */
public final class Record {
    /** 主 ID */
    public int majorId;
    /** 副 ID */
    public int minorId;
    /** 等级 */
    public int level;
    /** 计数 */
    public int count;
    /** 标记位 */
    public int flags;
    /** 数值数组 */
    public int[] values;
    /** 索引数组 */
    public int[] indexes;
    /** 名称 */
    public String name;
    /** 标签文本数组 */
    public String[] labels;
    /** 全局记录编号 */
    public static int nextId;
    /** 全局随机数生成器 */
    public static Random random;

    {
        // Both ids start at −1, and name starts non-null so that equals can call name.equals.
        majorId = -1;
        minorId = -1;
        name = "";
    }

    /**
     * 比较两个 Record 是否相同（基于主/副 ID 和名称）。
     */
    public final boolean equals(Object obj) {
        // The null check repeats what instanceof already does, since instanceof is false for null.
        if (obj == null || !(obj instanceof Record)) {
            return false;
        }
        Record other = (Record) obj;
        // If other.name is null, String.equals returns false.
        if (majorId == other.majorId && minorId == other.minorId && name.equals(other.name)) {
            return true;
        }
        return false;
    }

    static {
        // Runs once when the class loads.
        nextId = 1;
        random = new Random();
    }

}
