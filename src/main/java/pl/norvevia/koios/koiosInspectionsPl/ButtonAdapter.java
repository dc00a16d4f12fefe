/*
 * Supplies one button view per FunctionButton in a FunctionButtonList to an Android adapter view.
 * getView chooses a layout by button type and resolves a colour. It then decides the label,
 * visibility and enabled state from the button's own flags combined with the static state of
 * PatrolMode and UserActivity. A click posts a Message to the Handler given at construction,
 * carrying the button's IntMessageType and its ItemId tag. The extra map button on planned
 * inspections posts BUTTON_SHOW_MAP instead. Because these rules read shared static state when
 * views are bound, changes in patrol or break state only appear once the views are rebound.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import pl.norvevia.Common.ButtonAnimation;
import pl.norvevia.Common.ButtonType;
import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.FunctionButton;
import pl.norvevia.Common.FunctionButtonList;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.PatrolMode;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Communication.MessageType;

public class ButtonAdapter extends BaseAdapter {

    private final FunctionButtonList values;
    private final Handler EventHandler;
    /**
     * This is the message type sent by the separate map button that only planned-inspection rows
     * show.
     */
    private final int IntMessageTypeEx = MessageType.BUTTON_SHOW_MAP;
    private final boolean possiblePatrolMode;
    /**
     * Time of the last "click again" prompt on the finish-patrol button, in
     * CommonFunctions.getTime units. It is shared by every view from this adapter and compared
     * against a window of 3 of those units.
     */
    private long patrolModeCloseTime = 0;

    /**
     * Passing false for possiblePatrolMode turns off every patrol rule and the double-click check
     * for this adapter's buttons.
     */
    ButtonAdapter(FunctionButtonList values, Handler EventHandler, boolean possiblePatrolMode) {
        this.values = values;
        this.EventHandler = EventHandler;
        this.possiblePatrolMode = possiblePatrolMode;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns only the label string, not the FunctionButton itself.
        return values.get(position).Label;
    }

    @Override
    public long getItemId(int position) {
        //Существуют несколько кнопок и не понятно, что вернуть.
        return position;
    }

    /**
     * Wraps key as msg.what and obj as msg.obj; without a Handler the message is simply dropped.
     */
    private void SendConsoleStateToUI(int key, Object obj) {
        Message msg = new Message();
        msg.what = key;
        msg.obj = obj;
        if (EventHandler != null)
            EventHandler.sendMessage(msg);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        FunctionButton fb = values.get(position);
        ButtonType type = values.get(position).Type;
        boolean enabled = values.get(position).Active;
        String label = values.get(position).Label;
        // Beacon, GPS and planned-inspection buttons always get their own layouts. SmallButtons
        // only chooses between the small and the standard layout for the remaining types.
        if (type == ButtonType.BEACON)//BEACON
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_beacon, parent, false);
        else if (type == ButtonType.GPS_POINT)//GPS
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_gps, parent, false);
        else if (type == ButtonType.INSPECTIONS_PLANNED)//INSPECTION
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_insp, parent, false);
        else if (Global.AppSettings.SmallButtons)
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_small, parent, false);
        else
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.button, parent, false);

        // Every layout chosen above must contain listViewButton as a MaterialButton, or this cast
        // fails.
        MaterialButton btn = (MaterialButton) result.findViewById(R.id.listViewButton);

        result.getContext().getResources().getColor(R.color.background_color);

        int color;
        // ColorStr is tried first and must be non-null because equals is called on it. A string
        // that Color.parseColor rejects, such as "notacolour", falls back to green. An empty
        // ColorStr uses Color as a resource id only when it is positive, and otherwise green.
        if (!values.get(position).ColorStr.equals("")) {
            try {
                color = Color.parseColor(values.get(position).ColorStr);
                ColorStateList.valueOf(color);
            } catch (IllegalArgumentException iae) {
                color = parent.getContext().getResources().getColor(R.color.button_green_color);
            }
        } else if (values.get(position).Color > 0) //название ресурса, не число
        {
            color = parent.getContext().getResources().getColor(values.get(position).Color);
        } else {
            color = parent.getContext().getResources().getColor(R.color.button_green_color);
        }

        // This ItemId tag is what a click later sends as msg.obj.
        btn.setTag(values.get(position).ItemId);

        btn.setTextColor(ColorStateList.valueOf(parent.getContext().getResources().getColor(R.color.text_color)));

        btn.setVisibility(View.VISIBLE);

        // The unbraced if covers the whole block below, so patrol rules apply only to NORMAL
        // buttons, and only when this adapter allows patrol mode and PatrolMode.Enabled is set.
        if (type == ButtonType.NORMAL)
            if (possiblePatrolMode && PatrolMode.Enabled) {
                //При начале патрулирования кнопки становятся недоступны
                if (PatrolMode.AllowedStarted) {
                    // Both branches combine with the button's own Active flag through &&, so these
                    // rules can only disable a button, never enable one.
                    if (!PatrolMode.isStarted()) {
                        //если патрулирование не начато, то доступна только кнопка старт
                        enabled = enabled && fb.nameOrIdIsOk(PatrolMode.StartTemplate);
                    } else {
                        //если патрулирование начато, то кнопка старт не доступна
                        enabled = enabled && !fb.nameOrIdIsOk(PatrolMode.StartTemplate);
                    }


                    // A button matching both templates gets both suffixes. For example, the label
                    // "Patrol" matching only StartTemplate becomes "Patrol\n(START)".
                    if (fb.nameOrIdIsOk(PatrolMode.StartTemplate))
                        label += "\n(START)";

                    if (fb.nameOrIdIsOk(PatrolMode.EndTemplate))
                        label += "\n(END)";


                    if (PatrolMode.isStarted()) {
                        if (fb.nameOrIdIsOk(PatrolMode.StartTemplate)) {
                            //При активированном режиме патрулирования кнопка старт должна быть скрыта.
                            btn.setVisibility(View.GONE);
                        }
                    } else {
                        if (fb.nameOrIdIsOk(PatrolMode.EndTemplate)) {
                            //При неактивированном режиме патрулирования кнопка окончания должна быть скрыта.
                            btn.setVisibility(View.GONE);
                        }
                    }
                }

                // Buttons for InspectionName and MultimediaTemplate keep their state; every other
                // enabled NORMAL button is switched off while the patrol is active.
                if (enabled && PatrolMode.isActive() && !fb.nameOrIdIsOk(PatrolMode.InspectionName) && !fb.nameOrIdIsOk(PatrolMode.MultimediaTemplate)) {
                    //в режиме патрулирования остальные кнопки, кроме сканирования идентификаторов, будут блокированы.
                    enabled = false; //если уже начато патрулирование, то активна только кнопка идентификации
                }

                //При блокировании кнопок старта и окончания:
                //до начала работы недоступна кнопка старт, после начала - кнопка финиш
                if (PatrolMode.isBlockStartEndButton() && ((!PatrolMode.isStarted() && fb.nameOrIdIsOk(PatrolMode.StartTemplate)) || (PatrolMode.isStarted() && fb.nameOrIdIsOk(PatrolMode.EndTemplate)))) {
                    btn.setBackgroundColor(parent.getContext().getResources().getColor(R.color.button_background_disable_color));
                    enabled = false;
                }

                //кнопка, которая запускает патрулирование
                if (fb.nameOrIdIsOk(PatrolMode.InspectionName)) {
                    //есть два режима
                    //при блокировании кнопки на ней отображается последняя считанная метка и она недоступна.
                    //иначе надпись на кнопке меняется со Start на End и наоборот.
                    if (PatrolMode.isBlockButton()) {
                        // The label is replaced rather than extended, so any START or END suffix
                        // added above is lost.
                        label = PatrolMode.LastReadTag;
                        enabled = false;
                        btn.setBackgroundColor(color);
                        btn.setTextColor(CommonFunctions.textColor(color));
                    } else {
                        if (PatrolMode.isActive()) {
                            label += "\n(" + result.getContext().getString(R.string.PatrolModeEnd) + ")";
                            btn.setBackgroundColor(color);
                            btn.setTextColor(CommonFunctions.textColor(color));
                        } else
                            label += "\n(" + result.getContext().getString(R.string.PatrolModeStart) + ")";
                    }
                    // This check runs after the label is chosen, so it disables the button and
                    // greys its background but keeps that label.
                    if (PatrolMode.isBlockPatrolStartEndButton()) {
                        btn.setBackgroundColor(parent.getContext().getResources().getColor(R.color.button_background_disable_color));
                        enabled = false;
                    }
                }
                // Extra text is added only when no line break is present yet, so a label gets at
                // most one bracketed line. Scheme1 wins over Scheme2: "Round" matching Scheme1
                // with Text "A" becomes "Round\n(A)".
                if (!label.contains("\n")) {
                    if (fb.nameOrIdIsOk(PatrolMode.Scheme1AdditionalText.IdName)) {
                        label += "\n(" + PatrolMode.Scheme1AdditionalText.Text + ")";
                    } else if (fb.nameOrIdIsOk(PatrolMode.Scheme2AdditionalText.IdName)) {
                        label += "\n(" + PatrolMode.Scheme2AdditionalText.Text + ")";
                    }
                }
            }

        // The break rules run for every button type and after the patrol rules. During an active
        // break the assignment replaces enabled outright, so only the end-break template is
        // enabled, whatever its Active flag or the patrol rules decided.
        if (UserActivity.enable_checking_user_activity) {
            if (UserActivity.ActiveBreak) {
                //в активном перерыве доступен только шаблон окончания перерыва
                //в неактивном перерыве шаблон окончания перерыва не доступен
                enabled = fb.nameOrIdIsOk(UserActivity.checking_user_activity_inspection_name_to_end_break);
            } else {
                if (fb.nameOrIdIsOk(UserActivity.checking_user_activity_inspection_name_to_end_break)) {
                    enabled = false;
                }
            }
        }

        btn.setEnabled(enabled);
        btn.setText(label);

        // Disabled buttons get the grey disabled stroke; enabled ones use the resolved colour,
        // with green as a fallback if ColorStateList.valueOf throws.
        if (!enabled) {
            btn.setStrokeColor(ColorStateList.valueOf(parent.getContext().getResources()
                    .getColor(R.color.button_background_disable_color)));
        } else {
            try {
                btn.setStrokeColor(ColorStateList.valueOf(color));
            } catch (IllegalArgumentException iae) {
                btn.setStrokeColor(ColorStateList.valueOf(parent.getContext().getResources()
                        .getColor(R.color.button_green_color)));
            }
        }

        // A new listener is attached on every getView call and captures this row's position, fb
        // and type.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //The config option “DblClickFinishPatrolMode” let you choose to trigger this functionality on the first click of “Finish patrol” or on the second click if that same button was clicked right in the preceding moment
                boolean onclick = true;
                // For the finish-patrol button, the first click only shows a toast and records the
                // time. Starting from 0, a click at t=100 passes 0+3<100, so it prompts and stores
                // 100. A click at t=102 fails 103<102, so the message is sent. A click at t=104
                // prompts again.
                if (PatrolMode.DblClickFinishPatrolMode) {
                    //Если нажата кнопка окончания патрулирования (патруль стартован и текущая кнопка - кнопка патрулирования)
                    if (type == ButtonType.NORMAL && possiblePatrolMode && PatrolMode.isActive() && fb.nameOrIdIsOk(PatrolMode.InspectionName)) {
                        long curTime = CommonFunctions.getTime();
                        // patrolModeCloseTime is not cleared after a click goes through, so
                        // further clicks inside the same window are also sent without a prompt.
                        if (patrolModeCloseTime + 3 < curTime) {
                            Toast.makeText(parent.getContext(), parent.getContext().getResources().getString(R.string.finishPatrolModeClickAgain), Toast.LENGTH_LONG).show();
                            patrolModeCloseTime = curTime;
                            onclick = false;
                        }
                    }
                }

                if (onclick) {
                    //just to make motions
                    Animation animAlpha = new ButtonAnimation();
                    v.startAnimation(animAlpha);

                    // The message type and tag are read through values.get(position) at click
                    // time, so they come from whatever element sits at that position then.
                    SendConsoleStateToUI(values.get(position).IntMessageType, v.getTag());
                }
            }
        });

        //Кнопка на карту
        if (type == ButtonType.INSPECTIONS_PLANNED) {
            // The null checks let layouts without the map area through. Where the area exists, its
            // background must be a GradientDrawable for this cast to succeed.
            LinearLayout layButton = (LinearLayout) result.findViewById(R.id.layButtonMap);
            if (layButton != null) {
                GradientDrawable d = (GradientDrawable) layButton.getBackground();
                d.setColor(parent.getContext().getResources().getColor(R.color.color_grant));
                // When the button has no hasLeftBtn flag, the whole map area is hidden, including
                // the map button inside it.
                if (!values.get(position).hasLeftBtn) {
                    layButton.setVisibility(View.GONE);
                }
            }


            Button rightResult = (Button) result.findViewById(R.id.listViewButtonMap);
            if (rightResult != null) {
                rightResult.setBackgroundColor(parent.getContext().getResources().getColor(R.color.color_grant));
                rightResult.setTag(values.get(position).ItemId);

                rightResult.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //just to make motions
                        Animation animAlpha = new ButtonAnimation();
                        v.startAnimation(animAlpha);

                        // The map button's click is not subject to the patrol or break rules; it
                        // always posts BUTTON_SHOW_MAP with the row's ItemId.
                        SendConsoleStateToUI(IntMessageTypeEx, v.getTag());
                    }
                });
            }
        }

        // A fresh view is inflated on every call; convertView is never reused.
        return result;
    }
}
