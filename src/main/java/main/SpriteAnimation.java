/*
 * Loads a layered stage background from an .amb resource. readFrames parses each layer's grid and
 * tile sizes, skips the instruction records, keeps one tile id per cell and gives each layer a
 * horizontal scale relative to a reference width. The constructor then wraps each layer that has
 * an image in a FramePart with its depth and top row. draw submits the parts to ResourcePool and
 * setOffset moves them all. Both need frameParts to exist, so they must not run after clear or
 * when no layer was loaded.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 关卡背景
 * 从 .amb 数据文件加载图层，并为每层创建帧部件
 */
public final class SpriteAnimation {

	// 动画帧数组
	private AnimFrame[] frames;
	// 图像资源位图数组
	private Image[] images;
	// 帧对象缓存
	private FramePart[] frameParts;
	// 帧数量
	private int frameCount = 0;
	// 基础帧索引
	private int baseFrame;
	// 参考宽度（用于基础帧）
	private int refWidth = 983040;
	// 参考高度（用于基础帧）
	private int refHeight = 983040;

	/**
	 * 构造方法 - 加载动画数据
	 * @param path 动画数据文件路径
	 * @param tileImages 各层的图块图像
	 * @param depths 各层的绘制深度
	 * @param tops 各层第一行图块所在的面板行
	 * @param baseFrame 基础帧索引
	 */
	public SpriteAnimation(String path, Image[] tileImages, int[] depths, int[] tops, int baseFrame) {
		if (!path.endsWith(".amb")) {
			path = new StringBuffer(path).append(".amb").toString();
		}
		this.baseFrame = baseFrame;
		images = tileImages;

		// Load errors are printed, not rethrown, so construction still finishes with whatever
		// frameCount readFrames had set.
		try {
			Class cls = Runtime.getRuntime().getClass();
			DataInputStream in = new DataInputStream(GameScreen.getResourceStream(cls, path));

			readFrames(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (frameCount > 0) {
			frameParts = new FramePart[frameCount];

			for (int i = 0; i < frameCount; i++) {
				// depths, tops and tileImages need at least frameCount entries. A frame with no image is
				// released and its slot left null, which draw and setOffset skip.
				if (images[i] == null) {
					frames[i].release();
					frames[i] = null;
				} else {
					GameScreen.drawLoading();
					frameParts[i] = new FramePart(depths[i], frames[i], images[i], frames[i].tileWidth, 240,
							Stage.originX, Stage.originY);
					// images shares the caller's tileImages array, so this also clears the
					// caller's entry once the FramePart holds the image.
					images[i] = null;
					frameParts[i].setTop(tops[i]);
				}
			}
		}
		images = null;
	}

	/**
	 * 将所有帧部件提交到ResourcePool
	 */
	public final void draw() {
		for (int i = 0; i < frameParts.length; i++) {
			if (frameParts[i] != null) {
				ResourcePool.addFramePart(frameParts[i]);
			}
		}
	}

	/**
	 * 清空帧缓存
	 * 释放所有帧部分引用
	 */
	public final void clear() {
		if (frameParts != null) {
			frameParts = null;
		}
	}

	/**
	 * 从数据流读取动画帧
	 * 解析帧尺寸、动画指令和图块表，并计算各帧的缩放
	 * @param in 输入数据流
	 * @throws IOException IO异常
	 */
	private void readFrames(DataInputStream in) throws IOException {
		frameCount = in.readByte();
		frames = new AnimFrame[frameCount];
		for (int i = 0; i < frameCount; i++) {
			frames[i] = new AnimFrame();
			AnimFrame frame = frames[i];
			frame.columns = in.readShort();
			frame.rows = in.readShort();
			frame.tileWidth = in.readByte();
			frame.tileHeight = in.readByte();
			//读取多组动画指令
			short size = in.readShort();
			if (size > 0) {
				short data[][] = new short[size][];
				int index = 0;

				for (int j = 0; j < size; j++) {
					// 数据读取
					byte type = in.readByte();
					// Types 0, 1 and 4 carry a byte and two shorts. Types 2 and 3 carry one and
					// three bytes, which are only consumed. Type 5 has no payload.
					switch (type) {
					case 0:
					case 1:
					case 4:
						//得到offset
						data[index] = new short[4];
						data[index][0] = type;
						data[index][1] = in.readByte();
						data[index][2] = in.readShort();
						data[index][3] = in.readShort();
						index++;
						break;
					case 2:
						// 跳过
						in.readByte();
						break;
					case 3:
						// 跳过
						in.readByte();
						in.readByte();
						in.readByte();
						break;
					case 5:
						break;
					}
				}

			}
			// 读取图块表
			frame.tiles = new short[frame.rows][frame.columns];
			for (int m = 0; m < frame.rows; m++) {
				for (int n = 0; n < frame.columns; n++) {
					// Each cell holds a flag byte, a count and that many shorts, of which only the
					// first is kept. Flag bit 4 adds two trailing bytes whether or not the count
					// is zero.
					byte cellFlags = in.readByte();
					size = in.readShort();
					if (size > 0) {
						for (int j = 0; j < size; j++) {
							// 只保留第一个值
							if (j == 0) {
								frame.tiles[m][n] = in.readShort();
							} else {
								in.readShort();
							}
						}
						if ((cellFlags & 4) != 0) {
							in.readByte();
							in.readByte();
						}
					} else if ((cellFlags & 4) != 0) {
						in.readByte();
						in.readByte();
					}
				}
			}
			// Layer 0 sets the reference size, and a later baseFrame layer overwrites it. Both
			// values are pixels in 12-bit fixed point.
			if (i == 0 || i == baseFrame) {
				refWidth = frames[i].columns * frames[i].tileWidth << 12;
				refHeight = frames[i].rows * frames[i].tileHeight << 12;
			}
		}

		for (int i = 0; i < frameCount; i++) {
			AnimFrame frame = frames[i];
			int width = frame.columns * frame.tileWidth << 12;
			int ref = refWidth != 0 ? refWidth : 983040;
			int scale;
			// The scale is (width - 320 px) / (ref - 320 px) in 12-bit fixed point. For example,
			// width 640 px and ref 480 px give den = 160 << 12, which is a whole number, so the
			// last branch yields (320 << 12) / 160 = 8192, or 2.0. Layers narrower than 320 px get
			// 0.
			if (width == ref) {
				scale = 4096;
			} else if (width >= 1310720 && ref >= 1310720) {
				// 定点数（12位小数）除法
				int num = width - 1310720;
				int den = ref - 1310720;
				boolean negative = ((num ^ den) & 0x80000000) != 0;
				int shift = 12;
				if (den == 0) {
					scale = Integer.MAX_VALUE;
				} else if (den == 4096) {
					scale = num;
				} else if ((den & 0xfff) != 0) {
					int absNum = num < 0 ? -num : num;
					int absDen = den < 0 ? -den : den;
					// Both operands are halved until the numerator shifted by shift bits fits in
					// an int. The lost shift is restored after the division.
					while ((absNum >= absDen ? absNum : absDen) >= 1 << 31 - shift) {
						absNum >>= 1;
						absDen >>= 1;
						shift--;
					}
					int quotient = (absNum << shift) / absDen << 12 - shift;
					scale = negative ? -quotient : quotient;
				} else {
					scale = num / (den >> 12);
				}
			} else {
				scale = 0;
			}
			frame.scaleX = scale;
			// The vertical scale stays 1.0 for every layer.
			frame.scaleY = 1 << 12;
		}

	}

	/**
	 * 设置所有帧部分的偏移
	 * @param offsetX X轴偏移
	 * @param offsetY Y轴偏移
	 */
	public final void setOffset(int offsetX, int offsetY) {
		for (int i = 0; i < frameParts.length; i++) {
			if (frameParts[i] != null) {
				frameParts[i].setOffset(offsetX, offsetY);
			}
		}
	}
}
