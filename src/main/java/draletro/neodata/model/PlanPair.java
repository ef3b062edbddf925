/*
 * Bundles two DataPlan objects, a main one and a secondary one, so they can be passed and returned
 * together; both are fixed at construction.
 */
package draletro.neodata.model;

public class PlanPair {

    private DataPlan mainPlanModel;
    private DataPlan secondaryPlanModel;

    public PlanPair(DataPlan mainPlanModel, DataPlan secondaryPlanModel) {
        this.mainPlanModel = mainPlanModel;
        this.secondaryPlanModel = secondaryPlanModel;
    }

    public DataPlan getMainPlanModel() {
        return mainPlanModel;
    }

    public DataPlan getSecondaryPlanModel() {
        return secondaryPlanModel;
    }

}
