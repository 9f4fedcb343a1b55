package main;

/**
 * 关卡上的物品或击中火花
 * 管理状态机和动画
 */
public final class Player {
	// 类型，决定更新时执行的行为
	private int type;
	// 状态标记：bit31=结束
	public int status;
	// 当前阶段
	private int phase;
	// 持续时间
	private int timer;
	// 传给拾取者的数值
	private int power;
	// 当前状态对象
	private ActorState sprite;
	// 位置
	public Position position;
	// 火花动画指令表
	private static final short SPARK_CMDS[][] = {
			{ 14, 12, 6, 5, 0, 0, 2 }, 
			{ 13, 0, 11, 12, 1, 1, 3 }, { -1, -1, 0, 0, 0, 0, -1 } };
	
	// 物品动画指令表
	private static final short ITEM_CMDS[][] = { 
			{ -1, -1 },
			{ 25, 0, 8, 8, 0, 0, 0 }, { 0, 11, 14, 8, 0, 0, 0 }, null,
			null, null,
			{ 13, 17, 8, 8, 0, 0, 0 }, { 20, 8, 13, 11, 0, 0, 0 }, { 0, 0, 13, 11, 0, 0, 0 },
			null, null, };

	/**
	 * 构造方法
	 * @param type 类型：1 火花，6、7、11、12、13 物品
	 * @param x X坐标
	 * @param y Y坐标
	 * @param z 高度
	 * @param power 传给拾取者的数值
	 */
	public Player(int type, int x, int y, int z, int power) {
		this.type = type;
		this.status = 0;
		this.phase = 0;
		this.timer = 0;
		this.power = power;
		position = new Position(x, y, z);

		// The first update runs here, so the sprite exists as soon as the object is built.
		update();
	}

	/**
	 * 火花：显示后结束
	 * @param variant 火花的样式
	 */
	private void updateSpark(int variant) {
		switch (phase) {
		case 0:
			sprite = new ActorState(127, GameScreen.statusImage, SPARK_CMDS);
			timer = 4;
			if (variant == 1) {
				timer = 5;
				sprite.setAnimation(3);
			} else if (variant == 2) {
				timer = 6;
				sprite.setAnimation(2);
			}
			phase++;
			break;
		case 1:
			if (timer == 0) {
				// Bit 31 marks the spark finished, and draw then stops submitting it.
				status |= 0x80000000;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 物品：落地后等待拾取
	 * @param itemKind 物品种类，即 ITEM_CMDS 的行
	 */
	private void updateItem(int itemKind) {
		switch (phase) {
		case 0:
			sprite = new ActorState(Enemy.depthOf(position.y, position.z), GameScreen.statusImage, ITEM_CMDS);
			sprite.setAnimation(itemKind);
			status |= 0x100;
			timer = 12;
			phase++;
			break;
		case 1:
			// 落地，按确认键且角色在附近时交给角色
			if (position.z > 0) {
				// z drops 40960 (10 << 12) per update and is clamped at 0.
				position.z -= 40960;
				// 修正
				if (position.z < 0) {
					position.z = 0;
				}
			}
			if (timer <= 0 && Input.isPressed(65792)) {
				Enemy hero = Stage.getPlayer();
				if (hero != null) {
					// The hand-over happens only after the timer expires and the hero is within
					// 24 << 12 horizontally and 20 << 12 vertically, in state 3 or 4.
					if (Math.abs(hero.position.x - position.x) < 98304
							&& Math.abs(hero.position.y - position.y) < 81920) {
						if (hero.state == 3 || hero.state == 4) {
							hero.receiveItem(itemKind, power);
							hero.setState(0x06);
							// This moves to phase 2, so the next update marks the item finished.
							phase++;
						}
					}
				}
			}
			break;
		case 2:
			status |= 0x80000000;
			break;
		case 3:
			// 落地停留
			if (position.z == 0) {
				sprite.flags |= 8;
			} else if (position.z > 0) {
				position.z -= 40960;
				// 修正
				if (position.z < 0) {
					position.z = 0;
				}
			}
			if (timer > 0) {
				timer--;
			} else {
				status |= 0x80000000;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 更新状态
	 * 根据类型执行相应方法
	 */
	public final void update() {
		switch (type) {
		case 1:
			updateSpark(0);
			break;
		case 2:
			updateSpark(1);
			break;
		case 6:
			updateItem(1);
			break;
		case 7:
			updateItem(2);
			break;
		case 11:
			updateItem(6);
			break;
		case 12:
			updateItem(7);
			break;
		case 13:
			updateItem(8);
			break;
		default:
			
		}
		// Decrementing after the phase step means a phase sees the timer value before this tick.
		if (timer > 0) {
			timer--;
		}
		if (sprite != null) {
			sprite.setPosition(position.x, position.y, position.z);
		}

		if (GameScreen.state == 14) {
			// 移动到了边界之外则结束
			if ((status & 0x80000000) == 0) {
				boolean outside;
				if (Stage.scrollMode == 7) {
					outside = Stage.rightEdge + 262144 < position.x;
				} else {
					outside = position.x < Stage.leftEdge - 262144;
				}
				if (outside) {
					status |= 0x80000000;
				}
			}
		}
	}

	/**
	 * 将动画提交到ResourcePool
	 */
	public final void draw() {
		if (sprite != null && (status & 0x80000000) == 0) {
			ResourcePool.addActorState(sprite);
		}
	}

	/**
	 * 清除资源
	 */
	public final void release() {
		// After release, update would fail because position is null.
		sprite = null;
		position = null;
	}

}
