package com.evrenix.jfx.controls.tree;

/**
 * Value of a TreeItem that TreeViewMemory can remember: the memory id names the item among its
 * siblings, so a path of ids finds the same item again after the tree is rebuilt.
 */
public interface TreeItemValue
{
    Object peekMemoryId();
}
