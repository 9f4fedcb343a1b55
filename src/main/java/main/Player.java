package main;

/**
 * 玩家角色类
 * 管理状态机和动画
 */
public final class Player {
	// 类型，决定更新时执行的行为
	private int type;
	// 状态标记：bit31=结束
	public int state;
	// 当前阶段
	private int phase;
	// 持续时间
	private int timer;
	// 传给拾取者的数值
	private int power;
	// 当前状态对象
	private ActorState sprite;
	// 玩家位置
	public Position position;
	// 攻击动画指令表
	private static final short ATKCMD[][] = {
			{ 14, 12, 6, 5, 0, 0, 2 }, 
			{ 13, 0, 11, 12, 1, 1, 3 }, { -1, -1, 0, 0, 0, 0, -1 } };
	
	// 受击动画指令表
	private static final short HURTCMD[][] = { 
			{ -1, -1 },
			{ 25, 0, 8, 8, 0, 0, 0 }, { 0, 11, 14, 8, 0, 0, 0 }, null,
			null, null,
			{ 13, 17, 8, 8, 0, 0, 0 }, { 20, 8, 13, 11, 0, 0, 0 }, { 0, 0, 13, 11, 0, 0, 0 },
			null, null, };

	/**
	 * 构造方法
	 * @param type 玩家类型
	 * @param x X坐标
	 * @param y Y坐标
	 * @param height 高度
	 * @param atk 攻击力
	 */
	public Player(int type, int x, int y, int height, int atk) {
		this.type = type;
		this.state = 0;
		this.phase = 0;
		this.timer = 0;
		this.power = atk;
		position = new Position(x, y, height);

		// The first update runs here, so the sprite exists as soon as the object is built.
		update();
	}

	/**
	 * 处理移动指令
	 * @param data 移动方向数据
	 */
	private void startMove(int data) {
		switch (phase) {
		case 0:
			sprite = new ActorState(127, GameScreen.statusImage, ATKCMD);
			timer = 4;
			if (data == 1) {
				timer = 5;
				sprite.setAnimation(3);
			} else if (data == 2) {
				timer = 6;
				sprite.setAnimation(2);
			}
			phase++;
			break;
		case 1:
			if (timer == 0) {
				// Bit 31 marks the player finished, and draw then stops submitting it.
				state |= 0x8000 << 16;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 处理攻击指令
	 * @param hurtType 受击动画类型
	 */
	private void startAttack(int hurtType) {
		switch (phase) {
		case 0:
			sprite = new ActorState(Enemy.depthOf(position.y, position.z), GameScreen.statusImage, HURTCMD);
			sprite.setAnimation(hurtType);
			state |= 0x100;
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
				Enemy enemy = Stage.getPlayer();
				if (enemy != null) {
					// The hand-over happens only after the timer expires and the enemy is within
					// 24 << 12 horizontally and 20 << 12 vertically, in state 3 or 4.
					if (Math.abs(enemy.position.x - position.x) < 98304
							&& Math.abs(enemy.position.y - position.y) < 81920) {
						if (enemy.state == 3 || enemy.state == 4) {
							enemy.receiveItem(hurtType, power);
							enemy.setState(0x06);
							// This moves to phase 2, so the next update marks the player finished.
							phase++;
						}
					}
				}
			}
			break;
		case 2:
			state |= 0x8000 << 16;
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
				state |= 0x8000 << 16;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 更新玩家状态
	 * 根据类型执行相应方法
	 */
	public final void update() {
		switch (type) {
		case 1:
			startMove(0);
			break;
		case 2:
			startMove(1);
			break;
		case 6:
			startAttack(1);
			break;
		case 7:
			startAttack(2);
			break;
		case 11:
			startAttack(6);
			break;
		case 12:
			startAttack(7);
			break;
		case 13:
			startAttack(8);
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
			if ((state & 0x8000 << 16) == 0) {
				boolean outside;
				if (Stage.scrollMode == 7) {
					outside = Stage.rightEdge + 262144 < position.x;
				} else {
					outside = position.x < Stage.leftEdge - 262144;
				}
				if (outside) {
					state |= 0x8000 << 16;
				}
			}
		}
	}

	/**
	 * 将动画提交到ResourcePool
	 */
	public final void draw() {
		if (sprite != null && (state & 0x8000 << 16) == 0) {
			ResourcePool.addActorState(sprite);
		}
	}

	/**
	 * 清除资源
	 */
	public final void release() {
		// After release, update would fail because position is null.
		if (sprite != null) {
			this.sprite = null;
		}
		if (position != null) {
			position = null;
		}
	}

}
