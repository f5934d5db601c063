package com.aurelhubert.niceweather.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.aurelhubert.niceweather.model.Weather;
import com.aurelhubert.niceweather.utilities.NiceWeatherConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Graph view that displays temperature, rain and wind graphs.
 */
public class GraphView extends View {

    /**
     * Near-opaque white dot drawn on the temperature curve to mark the selected item.
     */
    private final Paint cursorPaint = new Paint() {{
        setStyle(Style.FILL);
        setStrokeCap(Cap.ROUND);
        setColor(Color.parseColor("#EEFFFFFF"));
        setAntiAlias(true);
    }};
    /**
     * Lower bounds for the rain and wind scales. Larger day maxima replace them in updatePoints.
     */
    private final int DEFAULT_MAX_RAIN_VALUE = 8;
    private final int DEFAULT_MAX_WIND_VALUE = 50;
    private int screenWidth;
    private int screenHeight;
    private Paint temperaturePaint;
    private Paint textPaint;
    private Paint rainPaint;
    private Paint windPaint;
    /**
     * Horizontal cursor position in pixels. createPoints and updateCursorPosition keep it between
     * 10dp and the width minus 11dp.
     */
    private float cursorX = 15;
    private ArrayList<Point> temperaturePoints = new ArrayList<Point>();
    private ArrayList<Point> rainPoints = new ArrayList<Point>();
    private ArrayList<Point> windPoints = new ArrayList<Point>();
    private Path temperaturePath = new Path();
    private Path rainPath = new Path();
    private Path windPath = new Path();
    private PathMeasure pathMeasure = new PathMeasure(temperaturePath, false);
    private double minimumTemperature;
    private double maximumTemperature;
    private double maximumRain;
    private double maximumWind;
    private DisplayMetrics metrics;
    private int maxValueY;
    private int minValueY;
    private int maxValueX;
    private int minValueX;
    private boolean firstDay = false;
    private boolean lastDay = false;
    private float[] cursorCoordinates = {0f, 0f};
    private List<Weather> weatherList = new ArrayList<Weather>();
    private double minTemp;
    private double maxTemp;
    private int initialIndex = 0;

    public GraphView(Context context) {
        super(context);
        init();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Get metrics
        metrics = getResources().getDisplayMetrics();

        // Prepare temperature paint
        temperaturePaint = new Paint() {{
            setStyle(Style.STROKE);
            setStrokeCap(Cap.ROUND);
            // Sizes are multiplied by scaledDensity, so they follow the user's font scale as well
            // as screen density.
            setStrokeWidth(3 * metrics.scaledDensity);
            setColor(Color.parseColor("#FFFFFF"));
            setAntiAlias(true);
        }};

        // Prepare text paint
        textPaint = new Paint() {{
            setStyle(Style.FILL);
            setStrokeCap(Cap.ROUND);
            setStrokeWidth(1);
            setTextSize(20 * metrics.scaledDensity);
            setColor(Color.parseColor("#FFFFFF"));
            setAntiAlias(true);
        }};

        // Prepare rain paint
        rainPaint = new Paint() {{
            setStyle(Style.FILL);
            setStrokeCap(Cap.ROUND);
            setColor(Color.parseColor("#70FFFFFF"));
            setStrokeWidth(5);
            // Rounds the corners of the filled rain area, including the corners where it closes
            // below the view.
            setPathEffect(new CornerPathEffect(30 * metrics.scaledDensity));
            setAntiAlias(true);
        }};

        // Prepare wind paint
        windPaint = new Paint() {{
            setStyle(Style.STROKE);
            setStrokeCap(Cap.ROUND);
            setColor(Color.parseColor("#60FFFFFF"));
            setStrokeWidth(4);
            setPathEffect(new DashPathEffect(new float[]{10 * metrics.scaledDensity, 10 * metrics.scaledDensity}, 0));
            setAntiAlias(true);
        }};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw temperature
        canvas.drawPath(temperaturePath, temperaturePaint);

        // Draw rain
        if (NiceWeatherConstants.DISPLAY_RAINFALL) {
            canvas.drawPath(rainPath, rainPaint);
        }

        // Draw wind
        if (NiceWeatherConstants.DISPLAY_WIND) {
            canvas.drawPath(windPath, windPaint);
        }

        // Keep min/max labels inside the view
        if (maxValueX > screenWidth - metrics.density * 60)
            maxValueX -= metrics.density * 60;
        else if (maxValueX < metrics.density * 60)
            maxValueX += metrics.density * 60;

        if (minValueX < metrics.density * 60)
            minValueX += metrics.density * 60;
        else if (minValueX > screenWidth - metrics.density * 60)
            minValueX -= metrics.density * 60;

        // Vertical offsets in dp: the max label goes above its point and the min label goes below.
        // With fewer than 5 items, both move further away.
        int diffYMin = 20;
        int diffYMax = 15;
        if (weatherList.size() < 5) {
            diffYMin += 10;
            diffYMax += 15;
        }

        // When every temperature is equal, only the min label is drawn, since both labels would
        // show the same value.
        if (minTemp != maxTemp) {
            canvas.drawText((int) Math.ceil(maxTemp) + "°", maxValueX,
                    maxValueY - diffYMax * metrics.density, textPaint);
        }

        canvas.drawText((int) Math.ceil(minTemp) + "°", minValueX,
                minValueY + diffYMin * metrics.density, textPaint);

        // Draw cursor
        pathMeasure.setPath(temperaturePath, false);
        pathMeasure.getPosTan(pathMeasure.getLength() * (cursorX / screenWidth), cursorCoordinates, null);
        canvas.drawCircle(cursorCoordinates[0], cursorCoordinates[1], 12 * metrics.density, cursorPaint);
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);

        // Get new width/height
        screenWidth = xNew;
        screenHeight = yNew;

        // Recreate points
        createPoints();
    }

    /**
     * Create temperature path
     */
    private void createTemperaturePath() {
        // Fewer than two points leaves the path empty, so nothing is drawn.
        temperaturePath = new Path();

        if (temperaturePoints.size() > 1) {
            Point lastPoint = null;

            for (int i = 0; i < temperaturePoints.size(); i++) {
                Point point = temperaturePoints.get(i);
                if (i == 0) {
                    temperaturePath.moveTo(point.x, point.y);
                } else {
                    // The curve passes through the midpoints between readings and uses each
                    // reading as a control point. Only the first and last readings lie on the
                    // path. Readings at x 0, 100 and 200 give a line to 50, a curve controlled at
                    // 100 ending at 150, then a line to 200.
                    float x = (lastPoint.x + point.x) / 2;
                    float y = (lastPoint.y + point.y) / 2;
                    if (i == 1) {
                        temperaturePath.lineTo(x, y);
                    } else {
                        temperaturePath.quadTo(lastPoint.x, lastPoint.y, x, y);
                    }
                }
                lastPoint = point;
            }

            temperaturePath.lineTo(lastPoint.x, lastPoint.y);
        }
    }

    /**
     * Create rain path
     */
    private void createRainPath() {
        rainPath = new Path();
        Point lastPoint = new Point();

        if (rainPoints.size() > 1) {
            for (int i = 0; i < rainPoints.size(); i++) {
                lastPoint = rainPoints.get(i);
                if (i == 0) {
                    rainPath.moveTo(lastPoint.x, lastPoint.y);
                } else {
                    rainPath.lineTo(lastPoint.x, lastPoint.y);
                }
            }

            // maximumRain is at least DEFAULT_MAX_RAIN_VALUE once updatePoints has run, so the
            // area is closed only after that. The closing edges run 20px outside the view, which
            // keeps the rounded corners out of sight.
            if (maximumRain != 0) {
                rainPath.lineTo(lastPoint.x + 20, lastPoint.y);
                rainPath.lineTo(screenWidth + 20, screenHeight + 20);
                rainPath.lineTo(-20, screenHeight + 20);
                rainPath.lineTo(-20, rainPoints.get(0).y);
            }
        }
    }

    /**
     * Create wind path
     */
    private void createWindPath() {
        // Uses the same midpoint smoothing as the temperature path, drawn as a dashed line without
        // fill.
        windPath = new Path();

        if (windPoints.size() > 1) {
            Point lastPoint = null;

            for (int i = 0; i < windPoints.size(); i++) {
                Point point = windPoints.get(i);
                if (i == 0) {
                    windPath.moveTo(point.x, point.y);
                } else {
                    float x = (lastPoint.x + point.x) / 2;
                    float y = (lastPoint.y + point.y) / 2;
                    if (i == 1) {
                        windPath.lineTo(x, y);
                    } else {
                        windPath.quadTo(lastPoint.x, lastPoint.y, x, y);
                    }
                }

                lastPoint = point;
            }

            windPath.lineTo(lastPoint.x, lastPoint.y);
        }
    }

    /**
     * Update points with new weather items
     *
     * @param weatherList       The weather list
     * @param minTemperature    The day minimal temperature
     * @param maxTemperature    The day maximal temperature
     * @param maxRain           The day maximal rainfall
     * @param maxWind           The day maximal wind
     * @param firstDay          Is it first day ?
     * @param lastDay           Is it last day ?
     */
    public void updatePoints(List<Weather> weatherList, double minTemperature, double maxTemperature, double maxRain,
                             double maxWind, boolean firstDay, boolean lastDay) {
        // Set global data
        this.weatherList = weatherList;
        // Only stores values. Points and paths are rebuilt when createPoints runs, which happens
        // in onSizeChanged.
        this.minimumTemperature = minTemperature;
        this.maximumTemperature = maxTemperature;
        // The floors keep small values low. With maxRain 2 the scale stays at 8, so rain of 2
        // rises 2/8 × 60% = 15% of the height instead of 60%.
        this.maximumRain = (maxRain > DEFAULT_MAX_RAIN_VALUE) ? maxRain : DEFAULT_MAX_RAIN_VALUE;
        this.maximumWind = (maxWind > DEFAULT_MAX_WIND_VALUE) ? maxWind : DEFAULT_MAX_WIND_VALUE;
        this.firstDay = firstDay;
        this.lastDay = lastDay;
    }

    /**
     * Set initial cursor position for graph
     *
     * @param position Cursor position index
     */
    public void setCursorPosition(int position) {
        // Read only in createPoints, so the new position takes effect on the next size change.
        initialIndex = position;
    }

    /**
     * Update cursor position
     *
     * @param x Scrolled x position
     */
    public void updateCursorPosition(float x) {
        pathMeasure.setPath(temperaturePath, false);
        pathMeasure.getPosTan(pathMeasure.getLength() * (cursorX / screenWidth), cursorCoordinates, null);

        // Same limits as in createPoints. The right limit applies only once the view has a width.
        if (x <= metrics.density * 10) {
            cursorX = metrics.density * 10;
        } else if (screenWidth > 0 && x >= screenWidth - (metrics.density * 11)) {
            cursorX = screenWidth - metrics.density * 11;
        } else {
            cursorX = x;
        }

        // Paths are rebuilt from the existing points; only the cursor has moved.
        createRainPath();
        createWindPath();
        createTemperaturePath();
        invalidate();
    }

    /**
     * Create points from weather list
     */
    private void createPoints() {
        // Init points lists
        temperaturePoints = new ArrayList<Point>();
        rainPoints = new ArrayList<Point>();
        windPoints = new ArrayList<Point>();

        int diff;
        // Middle days need more than 3 items, and the first and last days need more than 1.
        // Otherwise nothing is built and the previous paths stay.
        if (!firstDay && !lastDay) {
            diff = 3;
        } else {
            diff = 1;
        }

        int nbWeather = weatherList.size();
        // Points span graphSize gaps, so the last one lands near the right edge. Integer division
        // truncates: width 1080 with 8 items gives 154px gaps and a last x of 1078.
        int graphSize = nbWeather - 1;

        // If weather list available
        if ((weatherList.size() - diff) > 0) {
            // Add points for every weather
            for (int i = 0; i < weatherList.size(); i++) {
                Weather weather = weatherList.get(i);
                // Get points
                int y = getTemperatureValueForGraph(weather.getTemperature());

                // Running extremes start at index 0. Larger y is lower on screen, so the largest
                // y is kept as minValueY and the smallest as maxValueY, each with its x for the
                // label.
                if (i == 0) {
                    minValueY = y;
                    maxValueY = y;

                    maxValueX = 0;
                    minValueX = 0;

                    minTemp = weather.getTemperature();
                    maxTemp = weather.getTemperature();
                } else {
                    if (y > minValueY) {
                        minValueY = y;
                        minValueX = (screenWidth / graphSize) * i;
                        minTemp = weather.getTemperature();
                    }

                    if (y < maxValueY) {
                        maxValueY = y;
                        maxValueX = (screenWidth / graphSize) * i;
                        maxTemp = weather.getTemperature();
                    }
                }

                int distanceBetweenTwoPoints = screenWidth / graphSize;
                int x = (distanceBetweenTwoPoints * i);

                // Add points to graphs
                if (weatherList.size() > 1) {
                    temperaturePoints.add(new Point(x, y));
                    rainPoints.add(new Point(x, getRainValueForGraph(weather.rain)));
                    windPoints.add(new Point(x, getWindValueForGraph(weather.windSpeed)));
                }
            }

            // Update cursor position
            cursorX = Math.round(((initialIndex + 0.5) / weatherList.size()) * screenWidth);
            if (cursorX <= 10 * metrics.density) {
                cursorX = 10 * metrics.density;
            } else if (screenWidth > 0 && cursorX >= screenWidth - (11 * metrics.density)) {
                cursorX = screenWidth - 11 * metrics.density;
            }

            createRainPath();
            createWindPath();
            createTemperaturePath();

            invalidate();
        }
    }

    /**
     * Return a y-axis value for graph for a given temperature
     *
     * @param temperature Temperature to convert
     * @return Y-axis value for graph
     */
    private int getTemperatureValueForGraph(double temperature) {
        // A temperature equal to maximumTemperature maps to screenHeight − 25dp. One equal to
        // minimumTemperature sits 70% of heightForTemperature higher. With height 300 and density
        // 2, these give 250 and 68. When both are equal, every temperature is that one and sits
        // at screenHeight − 25dp.
        if (maximumTemperature == minimumTemperature) {
            return (int) (screenHeight - 25 * metrics.density);
        }
        int heightForTemperature = (int) (screenHeight - 20 * metrics.density);
        return (int) (Math.round(screenHeight - heightForTemperature / (maximumTemperature - minimumTemperature)
                * (maximumTemperature - temperature) * 0.7) - 25 * metrics.density);
    }

    /**
     * Return a y-axis value for graph for a given rainfall
     *
     * @param rain Rainfall to convert
     * @return Rainfall height
     */
    private int getRainValueForGraph(double rain) {
        // Zero rain sits 2px above the bottom, and maximumRain reaches 60% of the height. With
        // height 300, maximum 8 and rain 4, the result is 298 − 89.4 ≈ 209.
        int heightForRain = screenHeight - 2;
        return (int) Math.round(heightForRain - heightForRain / maximumRain * rain * 0.6);
    }

    /**
     * Return a y-axis value for graph for a given wind speed
     *
     * @param wind Wind to convert
     * @return Wind height
     */
    private int getWindValueForGraph(double wind) {
        // Same mapping as rain, scaled by maximumWind.
        int heightForWind = screenHeight - 2;
        return (int) Math.round(heightForWind - heightForWind / maximumWind * wind * 0.6);
    }

    /**
     * Get index of weather item under cursor position
     *
     * @param x Cursor position
     * @return Index of weather item
     */
    public int getIndex(float x) {
        // Splits the width into one equal band per item. The centre positions set by createPoints
        // fall inside their own bands.
        return (int) Math.floor((x / screenWidth) * weatherList.size());
    }
}
