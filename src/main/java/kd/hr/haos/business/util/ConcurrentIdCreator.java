package kd.hr.haos.business.util;

/**
 * 可并发使用的id生成器，与 IdCreator 相同由平台生成全局唯一的长整型id
 */
public class ConcurrentIdCreator extends IdCreator {
}
