/*
 * Plain mutable event holding a click's type, VIP type and two loosely typed arguments; toString
 * prints all four fields.
 */
package app.buy.ui;

/**
 *如果是支付点击这种事件 
 */
public class PayClickEvent {
	
	public int type;
	
	//点击了哪个VIP按钮
	public int vipType;

	public int firstArg;

	public Object secondArg;

	@Override
	public String toString() {
		return "PayClickEvent{" +
				"type=" + type +
				", vip_type=" + vipType +
				", firstArg=" + firstArg +
				", secondArg=" + secondArg +
				'}';
	}
}
