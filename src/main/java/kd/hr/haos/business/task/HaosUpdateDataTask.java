/*
 * Runs, for each parameter whose value is the String "1", the upgrade named by its key, each in
 * its own transaction and in the map's iteration order. A failure marks that key's transaction for
 * rollback, logs it and rethrows. The exception leaves forEach, so later keys do not run, while
 * keys already finished stay committed. Keys with other values are ignored.
 */
package kd.hr.haos.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.haos.business.orgchart.ChartStyleCarddimensionidServiceHelper;
import kd.hr.haos.business.servicehelper.AdminOrgInitChangeTranUpdateDataServiceHelper;

/**
 * 数据升级任务，执行参数中值为 1 的升级项
 */
public class HaosUpdateDataTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(HaosUpdateDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        param.forEach((key,value)-> {
            // A String comparison, so an Integer 1 does not match and that entry is skipped.
            if ("1".equals(value)){
                long start = System.currentTimeMillis();
                LOG.info("数据升级任务:{} 开始执行:",key);
                try(TXHandle required = TX.required()){
                    try {
                        this.distributionCenter(key);
                    }catch (Exception e){
                        required.markRollback();
                        LOG.error("数据升级任务: {}, 执行失败,异常 {} ",key,e);
                        // Rethrowing ends the whole forEach, so the remaining keys are not
                        // processed.
                        throw e;
                    }
                }
                // A key that matches no case still gets this success log, because
                // distributionCenter does nothing for it.
                LOG.info("数据升级任务: {}, 执行完，共耗时 {} 毫秒",key,System.currentTimeMillis() - start);
            }
        });
    }
    
    /**
     * Maps a parameter key to one helper call, and unknown keys fall to the empty default.
     */
    private void distributionCenter(String needExecuteTaskKey){
        switch (needExecuteTaskKey){
            case "updateChangeTranSum":{
                //更新变动交易流水汇总数据
                AdminOrgInitChangeTranUpdateDataServiceHelper.updateChangeTranSumData();
                break;
            }
            case "updateChangeTranDetail":{
                //更新变动交易流水明细数据
                AdminOrgInitChangeTranUpdateDataServiceHelper.updateChangeTranDetailData();
                break;
            }
            case "updateChangeOperDetail":{
                //更新变动操作明细数据
                AdminOrgInitChangeTranUpdateDataServiceHelper.updateChangeOperDetailData();
                break;
            }
            case "updateChartStyleCarddimensionid":{
                // 更新图形配置方案卡片维度字段
                ChartStyleCarddimensionidServiceHelper.updateChartStleCarddimensionid();
                break;
            }
            default:;
        }
        
    }
}
