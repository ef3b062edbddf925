package draletro.neodata.model;

/**
 * Holds a main and a secondary plan, both fixed after construction. Either may be null, since
 * nothing here checks.
 */
public class PlanPair {

    private DataPlan main_plan_model;
    private DataPlan secondary_plan_model;

    public PlanPair(DataPlan main_plan_model, DataPlan secondary_plan_model) {
        this.main_plan_model = main_plan_model;
        this.secondary_plan_model = secondary_plan_model;
    }

    public DataPlan getMainPlanModel() {
        return main_plan_model;
    }

    public DataPlan getSecondaryPlanModel() {
        return secondary_plan_model;
    }

}
