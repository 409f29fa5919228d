// Stand-in for Minecraft's BlockEntity (class_2586): the data a block keeps at its position.
package net.minecraft;

public class class_2586 {
}
